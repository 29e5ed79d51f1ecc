/*
 * Groups instances into buckets of equal resolved attribute values and returns the buckets in the
 * natural order of that value, with each bucket keeping its input order. Subclasses supply resolve
 * to turn a tag into a comparable value.
 */
package com.dalvelia.dicom.sorting.attribute;

import com.dalvelia.dicom.IInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public abstract class Bucketing<T extends Comparable<T>> {

	public Bucketing() {
		
	}

	private static class Bucket<T extends Comparable<T>> implements Comparable<Bucket<T>> {
		public T criteria;
		public List<IInstance> same = new ArrayList<IInstance>();

		public Bucket(T criteria) {
			this.criteria = criteria;
		}

		@Override
		public int compareTo(Bucket<T> o) {
			return criteria.compareTo(o.criteria);
		}

		@Override
		public String toString() {
			return criteria + ": " + same.size();
		}
	}

	public abstract T resolve(DicomObject dcm, int tag);

	public List<List<IInstance>> sort(List<IInstance> toSort, final int sortTag) {
		// Keys are matched with equals, so two instances that both resolve to Double 2.0 land in
		// one bucket.
		Map<Comparable<T>, Bucket<T>> buckets = new HashMap<Comparable<T>, Bucket<T>>();

		for (int i = 0; i < toSort.size(); i++) {
			IInstance inst = toSort.get(i);
			T val = resolve(inst.getDicomObject(), sortTag);

			Bucket<T> bucket = buckets.get(val);
			if (bucket == null) {
				buckets.put(val, bucket = new Bucket<T>(val));
			}
			bucket.same.add(inst);
		}

		// A single bucket skips sorting and is returned inside an unmodifiable singleton list.
		if (buckets.size() == 1) {
			return Collections.singletonList(buckets.values().iterator().next().same);
		} else {
			List<Bucket<T>> sortBucks = new ArrayList<Bucket<T>>(buckets.values());
			// For values 3, 1, 3 this yields the buckets [second] then [first, third].
			Collections.sort(sortBucks);

			List<List<IInstance>> sorted = new ArrayList<List<IInstance>>(sortBucks.size());
			for (int i = 0; i < sortBucks.size(); i++)
				sorted.add(sortBucks.get(i).same);

			return sorted;
		}
	}
}
