package com.dalvelia.renderer;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;
import com.dalvelia.osgi.OSGIFactory;
import com.dalvelia.renderer.base.FrontRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the renderer chains of the rendering methods.
 * <p>
 * Renderers are registered as {@code <renderer method="image" [pin="img"] [head="gwtk"]
 * class="...IRendererConstr"/>}: the method names the renderer, the pin the data it takes (an input
 * pin such as "img", "vol" or a SOP class UID with '_' for '.'), the head the user interface
 * (without pin or head it serves all). A method is a name or name[method,method,...]: the renderer
 * of the name renders with the renderers of the inner methods (e.g. "fuse[image,image]");
 * "progress[...]" stands for its inner method. Every chain starts with a {@link FrontRenderer}.
 * After each renderer is created, the {@code <post class="...IPostRendererConstr"/>} of
 * {@link #ExtPtPost} see it.
 */
public class RendererFactory {

	public static final String ExtPt = "com.dalvelia.renderer.Renderer";
	public static final String ExtPtPost = "com.dalvelia.renderer.PostRenderer";

	protected static final RendererFactory instance = new RendererFactory();

	public static RendererFactory getInstance() {
		return instance;
	}

	protected static class Entry {
		protected String method;
		protected String pin;
		protected String head;
		protected IRendererConstr constr;
	}

	protected static class RendererOSGIHandler implements IOSGIHandler<String, Entry> {
		public Entry createRuntime(OSGIAccess access) {
			Entry e = new Entry();
			e.method = access.getAttribute("method");
			e.pin = access.getAttribute("pin");
			e.head = access.getAttribute("head");
			e.constr = (IRendererConstr) access.createExecutable("class");
			return e.constr == null ? null : e;
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("class");
		}
	}

	protected static class PostOSGIHandler implements IOSGIHandler<String, IPostRendererConstr> {
		public IPostRendererConstr createRuntime(OSGIAccess access) {
			return (IPostRendererConstr) access.createExecutable("class");
		}

		public String getKey(OSGIAccess access) {
			return access.getAttribute("class");
		}
	}

	protected List<Entry> renderers = OSGIFactory.createExtensionsList(ExtPt, new RendererOSGIHandler());
	protected List<IPostRendererConstr> posts = OSGIFactory.createExtensionsList(ExtPtPost, new PostOSGIHandler());

	/**
	 * @return true when a renderer takes the input pin
	 */
	public boolean containsRenderer(String pin) {
		for (int i = 0; i < renderers.size(); i++) {
			if (pin.equals(renderers.get(i).pin)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param head the user interface, e.g. "gwtk"
	 * @param method rendering method, e.g. "image" or "fuse[image,image]"
	 * @param pin input pin of the data
	 * @return null when a renderer of the method is missing
	 */
	public IRendererDescr createDescription(String head, String method, String pin) {
		int[] pos = { 0 };
		Node node = parse(method.replace(" ", ""), pos, head, pin);
		if (node == null || pos[0] != method.replace(" ", "").length()) {
			return null;
		}
		return new Descr(node);
	}

	/**
	 * One renderer of a method and the renderers it renders with.
	 */
	protected static class Node {
		protected IRendererConstr constr;
		protected List<Node> children = new ArrayList<Node>();
	}

	protected Node parse(String method, int[] pos, String head, String pin) {
		int start = pos[0];
		while (pos[0] < method.length() && "[],".indexOf(method.charAt(pos[0])) < 0) {
			pos[0]++;
		}
		String name = method.substring(start, pos[0]);
		List<Node> children = new ArrayList<Node>();
		if (pos[0] < method.length() && method.charAt(pos[0]) == '[') {
			do {
				pos[0]++;
				Node child = parse(method, pos, head, pin);
				if (child == null) {
					return null;
				}
				children.add(child);
			} while (pos[0] < method.length() && method.charAt(pos[0]) == ',');
			if (pos[0] >= method.length() || method.charAt(pos[0]) != ']') {
				return null;
			}
			pos[0]++;
		}
		if ("progress".equals(name) && children.size() == 1) {
			return children.get(0);
		}
		IRendererConstr constr = find(name, head, pin);
		if (constr == null) {
			return null;
		}
		Node node = new Node();
		node.constr = constr;
		node.children = children;
		return node;
	}

	/**
	 * @return the renderer of the method for head and pin; one without pin or head serves all
	 */
	protected IRendererConstr find(String method, String head, String pin) {
		Entry best = null;
		int bestScore = -1;
		for (int i = 0; i < renderers.size(); i++) {
			Entry e = renderers.get(i);
			if (!method.equals(e.method) || (e.pin != null && !e.pin.equals(pin))
					|| (e.head != null && !e.head.equals(head))) {
				continue;
			}
			int score = (e.pin != null ? 2 : 0) + (e.head != null ? 1 : 0);
			if (score > bestScore) {
				best = e;
				bestScore = score;
			}
		}
		return best != null ? best.constr : null;
	}

	protected class Descr implements IRendererDescr {

		protected Node root;

		protected Descr(Node root) {
			this.root = root;
		}

		public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
			FrontRenderer front = new FrontRenderer(params);
			create(root, front, params, args, new int[] { 0 });
			return front;
		}

		/**
		 * @param leaf counts the data renderers created so far
		 */
		protected IRenderer create(Node node, IUpstream up, Map<String, Object> params, Object[] args, int[] leaf) {
			Object[] nodeArgs = args;
			if (node.children.isEmpty()) {
				nodeArgs = argsOf(args, leaf[0]++);
			}
			IRenderer ren = node.constr.createRenderer(up, params, nodeArgs);
			if (ren == null) {
				return null;
			}
			IDownstream down = (IDownstream) ren;
			up.add(down);
			down.set(up);
			for (int i = 0; i < posts.size(); i++) {
				posts.get(i).init(ren, up, params, nodeArgs);
			}
			for (int i = 0; i < node.children.size(); i++) {
				Map<String, Object> childParams = new HashMap<String, Object>(params);
				((IUpstream) ren).processChildrenParams(i, childParams, args);
				create(node.children.get(i), (IUpstream) ren, childParams, args, leaf);
				// a renderer may leave the stack the next ones fuse with
				if (childParams.get("fuse") != null) {
					params.put("fuse", childParams.get("fuse"));
				}
			}
			return ren;
		}

		/**
		 * A list of data goes element by element to the data renderers (the last element to all
		 * further ones); other arguments go to all unchanged.
		 */
		protected Object[] argsOf(Object[] args, int idx) {
			if (args == null || args.length != 1 || !(args[0] instanceof List)) {
				return args;
			}
			List<?> list = (List<?>) args[0];
			if (list.isEmpty()) {
				return new Object[] { null };
			}
			return new Object[] { list.get(Math.min(idx, list.size() - 1)) };
		}

		public String getUI() {
			return getUI(root);
		}

		protected String getUI(Node node) {
			String ui = node.constr.getUI();
			for (int i = 0; ui == null && i < node.children.size(); i++) {
				ui = getUI(node.children.get(i));
			}
			return ui;
		}
	}
}
