package com.dalvelia.web.common.jmxwrapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * Base of MBeans described by annotations: the class carries @JMXBean, the getters and setters of
 * its attributes @JMXBeanAttribute (getter and setter joined by the attribute name) and its
 * operations @JMXBeanOperation, their parameters @JMXBeanParameter. Texts given by key are looked
 * up in the bundle JMXBean.resourceBundleName names.
 */
public class JMXBeanWrapper implements DynamicMBean {

	protected Object bean;
	protected MBeanInfo info;
	protected ResourceBundle bundle;
	protected Map<String, Method> getters = new HashMap<String, Method>();
	protected Map<String, Method> setters = new HashMap<String, Method>();
	protected Map<String, Method> operations = new HashMap<String, Method>();

	/**
	 * Reads the annotations of bean's class and builds the MBean description.
	 */
	protected void create(Object bean) throws IntrospectionException {
		this.bean = bean;
		Class<?> clazz = bean.getClass();
		JMXBean jb = clazz.getAnnotation(JMXBean.class);
		if (jb == null) {
			throw new IntrospectionException(clazz.getName() + " is not annotated with @JMXBean");
		}
		if (!jb.resourceBundleName().isEmpty()) {
			bundle = ResourceBundle.getBundle(jb.resourceBundleName(), java.util.Locale.getDefault(), clazz.getClassLoader());
		}

		Map<String, String> attrDescs = new HashMap<String, String>();
		Map<String, String> sortValues = new HashMap<String, String>();
		List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
		for (Method m : clazz.getMethods()) {
			JMXBeanAttribute a = m.getAnnotation(JMXBeanAttribute.class);
			if (a != null) {
				String name = text(a.nameKey(), a.name(), propertyName(m.getName()));
				if (m.getParameterCount() == 1) {
					setters.put(name, m);
				} else {
					getters.put(name, m);
				}
				String desc = text(a.descriptionKey(), a.description(), null);
				if (desc != null) {
					attrDescs.put(name, desc);
				}
				if (!a.sortValue().isEmpty()) {
					sortValues.put("a " + name, a.sortValue());
				}
			}
			JMXBeanOperation o = m.getAnnotation(JMXBeanOperation.class);
			if (o != null) {
				String name = text(o.nameKey(), o.name(), m.getName());
				Class<?>[] types = m.getParameterTypes();
				Annotation[][] anns = m.getParameterAnnotations();
				MBeanParameterInfo[] params = new MBeanParameterInfo[types.length];
				for (int i = 0; i < types.length; i++) {
					String pName = "p" + (i + 1);
					String pDesc = "";
					for (Annotation pa : anns[i]) {
						if (pa instanceof JMXBeanParameter) {
							JMXBeanParameter p = (JMXBeanParameter) pa;
							pName = text(p.nameKey(), p.name(), pName);
							pDesc = text(p.descriptionKey(), p.description(), "");
						}
					}
					params[i] = new MBeanParameterInfo(pName, types[i].getName(), pDesc);
				}
				operations.put(key(name, types), m);
				sortValues.put("o " + name, o.sortValue());
				ops.add(new MBeanOperationInfo(name, text(o.descriptionKey(), o.description(), name), params,
						m.getReturnType().getName(), impact(o.impactType())));
			}
		}

		List<MBeanAttributeInfo> attrs = new ArrayList<MBeanAttributeInfo>();
		for (String name : union(getters.keySet(), setters.keySet())) {
			Method g = getters.get(name);
			Method s = setters.get(name);
			Class<?> type = g != null ? g.getReturnType() : s.getParameterTypes()[0];
			String desc = attrDescs.containsKey(name) ? attrDescs.get(name) : name;
			attrs.add(new MBeanAttributeInfo(name, type.getName(), desc, g != null, s != null,
					g != null && g.getName().startsWith("is")));
		}

		if (jb.sorted()) {
			attrs.sort(Comparator.comparing((MBeanAttributeInfo i) -> sortValues.getOrDefault("a " + i.getName(), ""))
					.thenComparing(MBeanAttributeInfo::getName));
			ops.sort(Comparator.comparing((MBeanOperationInfo i) -> sortValues.getOrDefault("o " + i.getName(), ""))
					.thenComparing(MBeanOperationInfo::getName));
		}

		String className = jb.className().isEmpty() ? clazz.getName() : jb.className();
		info = new MBeanInfo(className, text(jb.descriptionKey(), jb.description(), ""),
				attrs.toArray(new MBeanAttributeInfo[attrs.size()]), null,
				ops.toArray(new MBeanOperationInfo[ops.size()]), null);
	}

	/**
	 * The text of key in the bundle, else value, else def.
	 */
	protected String text(String key, String value, String def) {
		if (!key.isEmpty() && bundle != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return value.isEmpty() ? def : value;
	}

	protected static String propertyName(String method) {
		if (method.startsWith("get") || method.startsWith("set")) {
			return method.substring(3);
		}
		return method.startsWith("is") ? method.substring(2) : method;
	}

	protected static String key(String name, Class<?>[] types) {
		String[] sig = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			sig[i] = types[i].getName();
		}
		return key(name, sig);
	}

	protected static String key(String name, String[] signature) {
		return name + Arrays.toString(signature != null ? signature : new String[0]);
	}

	protected static List<String> union(java.util.Set<String> a, java.util.Set<String> b) {
		List<String> names = new ArrayList<String>(a);
		for (String n : b) {
			if (!a.contains(n)) {
				names.add(n);
			}
		}
		return names;
	}

	protected static int impact(JMXBeanOperation.IMPACT_TYPES type) {
		switch (type) {
		case INFO:
			return MBeanOperationInfo.INFO;
		case ACTION:
			return MBeanOperationInfo.ACTION;
		case ACTION_INFO:
			return MBeanOperationInfo.ACTION_INFO;
		default:
			return MBeanOperationInfo.UNKNOWN;
		}
	}

	protected Object call(Method m, Object... args) throws MBeanException, ReflectionException {
		try {
			return m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			Throwable th = e.getCause();
			throw new MBeanException(th instanceof Exception ? (Exception) th : e, String.valueOf(th));
		} catch (IllegalAccessException e) {
			throw new ReflectionException(e);
		}
	}

	@Override
	public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
		Method g = getters.get(name);
		if (g == null) {
			throw new AttributeNotFoundException(name);
		}
		return call(g);
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		Method s = setters.get(attribute.getName());
		if (s == null) {
			throw new AttributeNotFoundException(attribute.getName());
		}
		call(s, attribute.getValue());
	}

	/**
	 * Attributes that can not be read are left out.
	 */
	@Override
	public AttributeList getAttributes(String[] names) {
		AttributeList list = new AttributeList();
		for (String name : names) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			} catch (Exception e) {
				// left out
			}
		}
		return list;
	}

	/**
	 * Returns the attributes that were set.
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList set = new AttributeList();
		for (Attribute a : attributes.asList()) {
			try {
				setAttribute(a);
				set.add(a);
			} catch (Exception e) {
				// left out
			}
		}
		return set;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		Method m = operations.get(key(actionName, signature));
		if (m == null) {
			throw new ReflectionException(new NoSuchMethodException(key(actionName, signature)));
		}
		return call(m, params != null ? params : new Object[0]);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return info;
	}
}
