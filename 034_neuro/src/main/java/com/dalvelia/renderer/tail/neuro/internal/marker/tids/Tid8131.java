/*
 * Collects drug-administration details through setters and nested Mixture objects, then writes
 * them into the SR tree on update. update attaches a new procedure container to root. Under it go
 * the optional start and end times, the route, and one child container per added mixture, in
 * insertion order. Each mixture renders its own sub-items, choosing coded or text forms and
 * skipping quantities that have no unit.
 */
package com.dalvelia.renderer.tail.neuro.internal.marker.tids;

import com.dalvelia.sr.ITid;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.DateTime;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Text;

import java.util.ArrayList;
import java.util.Date;

public class Tid8131 implements ITid {
	/**
	 * Shared by the static helpers, which turn "scheme^code" strings into codings through it.
	 */
	private static final MeaningFactory fac = MeaningFactory.getInstance();

	/**
	 * Either date may stay null, and a null date leaves out its item.
	 */
	private Date drugStart, drugEnd;
	private Coding routeOfAdministration;
	/**
	 * Mixtures are written in the order they were added.
	 */
	private ArrayList<Mixture> mixtures;


	public void setDrugStart(Date drugStart) {
		this.drugStart = drugStart;
	}

	public void setDrugEnd(Date drugEnd) {
		this.drugEnd = drugEnd;
	}

	public void setRouteOfAdministration(Coding routeOfAdministration) {
		this.routeOfAdministration = routeOfAdministration;
	}

	/**
	 * Duplicates are kept, so a mixture added twice is written twice.
	 */
	public void addMixture(Mixture mixture) {
		if (mixtures == null) {
			mixtures = new ArrayList<Mixture>();
		}
		mixtures.add(mixture);
	}

	@Override
	public boolean update(Root root, Node node) {
		Container container = new Container(root);
		// Every item below is placed inside this container rather than directly under the tree.
		addChild(root, container, "SCT^182833002");

		if (drugStart != null) {
			// The local shadows the field, so the field is read as this.drugStart.
			DateTime drugStart = new DateTime(root);
			drugStart.setDate(this.drugStart);
			addChild(container, drugStart, "DCM^122081");
		}
		if (drugEnd != null) {
			DateTime drugEnd = new DateTime(root);
			drugEnd.setDate(this.drugEnd);
			addChild(container, drugEnd, "DCM^122082");
		}
		// The route item is written on every update, whether or not a route was set.
		Code routeOfAdministration = new Code(root);
		routeOfAdministration.setCode(this.routeOfAdministration);
		addChild(container, routeOfAdministration, "SCT^410675002");

		// No mixture items are written if addMixture was never called, because the list is only
		// created on the first add.
		for (int i = 0;  mixtures != null && i < mixtures.size(); i++) {
			Mixture mixture = mixtures.get(i);
			// Each mixture appends its own container as a child of the procedure container.
			mixture.update(root, container);
		}

		return true;
	}

	private static final void addChild(Node parent, Node child, String conceptName) {
		// Resolves the concept key to a Coding, then delegates to the Coding overload.
		addChild(parent, child, fac.getCoding(conceptName));
	}

	private static final void addChild(Node parent, Node child, Coding conceptName) {
		// Every item added through this helper gets relationship CONTAINS.
		parent.addChild(child);
		child.setRelationshipType("CONTAINS");
		child.setConceptName(conceptName);
	}

	private static final void addProp(Node parent, Node child, String conceptName) {
		// Used for the brand name, which hangs off the product-id item with relationship HAS
		// PROPERTIES.
		parent.addChild(child);
		child.setRelationshipType("HAS PROPERTIES");
		child.setConceptName(fac.getCoding(conceptName));
	}


	/**
	 * Holds one drug or mixture entry, filled through setters and rendered by update when the
	 * outer update runs.
	 */
	public static class Mixture {
		private Coding drugAdministeredCode, medicationType;
		private String drugAdministeredText;
		/**
		 * These amounts default to 0.0. Whether an amount is written depends only on its unit, so
		 * setDosage(5, null) writes no dosage.
		 */
		private double dosageAmount, concentrationAmount;
		private Coding dosageUnits, concentrationUnits, drugProductId;
		private String brandName;
		/**
		 * Holds concept names only; each one becomes a Num child with no value or unit set.
		 */
		private ArrayList<Coding> numericParams;


		public void setDrugAdministeredCode(Coding drugAdministeredCode) {
			this.drugAdministeredCode = drugAdministeredCode;
		}

		public void setDrugAdministeredText(String drugAdministeredText) {
			this.drugAdministeredText = drugAdministeredText;
		}

		public void setMedicationType(Coding medicationType) {
			this.medicationType = medicationType;
		}

		public void setDosage(double amount, Coding units) {
			this.dosageAmount = amount;
			this.dosageUnits = units;
		}

		public void setConcentration(double amount, Coding units) {
			this.concentrationAmount = amount;
			this.concentrationUnits = units;
		}

		public void setDrugProductId(Coding drugProductId) {
			this.drugProductId = drugProductId;
		}

		public void setBrandName(String brandName) {
			this.brandName = brandName;
		}

		public void addNumericParam(Coding numericParam) {
			if (numericParams == null) {
				numericParams = new ArrayList<Coding>();
			}
			numericParams.add(numericParam);
		}

		public int getNumericParamCount() {
			// The count is 0 before the first addNumericParam, because the list does not exist
			// until then.
			if (this.numericParams == null) {
				return 0;
			} else {
				return this.numericParams.size();
			}
		}

		/**
		 * Valid only for 0 <= index < getNumericParamCount(); with no params added the list is
		 * null and this throws.
		 */
		public Coding getNumericParam(int index) {
			return this.numericParams.get(index);
		}

		public void update(Root root, Container container) {
			Container mixture = new Container(root);
			addChild(container, mixture, "SCT^272163001");

			// A coded drug takes precedence; otherwise a text item is written, even if the text
			// was never set.
			if (this.drugAdministeredCode != null) {
				Code drugAdministered = new Code(root);
				drugAdministered.setCode(drugAdministeredCode);
				addChild(mixture, drugAdministered, "DCM^122083");
			} else {
				Text drugAdministered = new Text(root);
				drugAdministered.setText(drugAdministeredText);
				addChild(mixture, drugAdministered, "DCM^122083");
			}

			// The medication type item is written on every call, set or not.
			Code medicationType = new Code(root);
			medicationType.setCode(this.medicationType);
			addChild(mixture, medicationType, "DCM^111516");

			// The unit, not the amount, decides whether dosage appears; concentration below
			// follows the same rule.
			if (this.dosageUnits != null) {
				Num dosage = new Num(root);
				dosage.setValue(dosageAmount);
				dosage.setUnit(dosageUnits);
				addChild(mixture, dosage, "SCT^260911001");
			}
			if (this.concentrationUnits != null) {
				Num concentration = new Num(root);
				concentration.setValue(concentrationAmount);
				concentration.setUnit(concentrationUnits);
				addChild(mixture, concentration, "DCM^122093");
			}

			if (this.drugProductId != null) {
				Code drugProductId = new Code(root);
				drugProductId.setCode(this.drugProductId);
				addChild(mixture, drugProductId, "DCM^113510");

				// The brand name is written only when a product id exists, because it is attached
				// to that item.
				if (this.brandName != null) {
					Text brandName = new Text(root);
					brandName.setText(this.brandName);
					addProp(drugProductId, brandName, "DCM^111529");
				}
			}

			// Each numeric-param coding becomes one empty Num child, named by that coding.
			for (int i = 0;  i < getNumericParamCount(); i++) {
				Num numericParams = new Num(root);
				addChild(mixture, numericParams, getNumericParam(i));
			}
		}

	}

}
