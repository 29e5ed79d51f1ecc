package com.dalvelia.web.common;

import java.io.File;
import java.lang.reflect.Method;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;

public class MBeanPersistence {
	
	
	public final static void store(Object mbean) throws Exception {

        Class<?> clazz = mbean.getClass();
        File file = getXmlFile(mbean);
        // The context is built from the runtime class, so subclasses are stored with their own
        // mapping.
        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
 
        //output pretty printed
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
 
        jaxbMarshaller.marshal(mbean, file);
	}

	public final static void restore(Object mbean) throws Exception {

        Class<?> clazz = mbean.getClass();
        File file = getXmlFile(mbean);
        
        // Check if the XML file exist for this mbean 
        if(!file.exists())
        	return;
        
        try {
	        JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
	        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	        
	        Object src = jaxbUnmarshaller.unmarshal(file);
	        Object tgt = mbean;

	        // Iterate through the setter methods of the target MBean
	        // and copy the values of the matching getters of the source via reflection
	        Class<?> srcClass = src.getClass();
	        Class<?> tgtClass = tgt.getClass();
			Method[] tgtMethods = tgtClass.getMethods();
			for (int i = 0; i < tgtMethods.length; i++) {
				
				Method tgtSetter = tgtMethods[i];
				// Only public setters marked @XmlElement with exactly one parameter are restored,
				// from a getter of the same name and exact return type.
				if (!tgtSetter.getName().startsWith("set"))
					continue;
				
				// Annotation XmlElement
				if (tgtSetter.getAnnotation(XmlElement.class) == null)
					continue;
				
				// Get setter Parameter type (must be only 1)
				Class<?>[] tgtParams = tgtSetter.getParameterTypes();
				if (tgtParams == null || tgtParams.length != 1)
					continue;
					
				// Get Getter of src MBean for this setter
				String getterName = "get" + tgtSetter.getName().substring(3);
				// getMethod throws rather than returning null when no getter exists; such setters
				// are skipped.
				Method srcGetter;
				try {
					srcGetter = srcClass.getMethod(getterName, (Class<?>[])null);
				} catch (NoSuchMethodException e) {
					continue;
				}
				if (srcGetter == null || !srcGetter.getReturnType().equals(tgtParams[0]))
					continue;
				
				Object value = srcGetter.invoke(src, (Object[])null);
				// Null values are skipped, so the target's current values stay in place for them.
				if (value == null)
					continue;
				tgtSetter.invoke(tgt, value);
			}
			
        } catch (Throwable th) {
        	th.printStackTrace();
        	// Any restore failure deletes the stored file, so a broken file is not read again and
        	// later reads fall back to defaults.
        	file.delete();
        }
	}

	/**
	 * Acquire file for mbean persistence
	 * @param mbean the mbean to persist
	 * @return the XML file in the data folder
	 */
	private static final File getXmlFile(Object mbean) {

		Class<?> clazz = mbean.getClass();
		// The file is named after the fully qualified class, one per class, under "xmbean-attrs"
		// in the data folder.
		File dir = new File(JBossUtils.getDataFolder(clazz), "xmbean-attrs");
		File file = new File(dir, clazz.getName() + ".xml");
		dir.mkdirs();
		return file;
	}
}
