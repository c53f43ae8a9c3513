/*
 * Keeps a model's settings as named JVar values in two maps, one for current properties and one
 * for defaults. setDefaultProperty fills both maps, and getProperty falls back to the default when
 * a key has no current value. fromXML reads every attribute in as a property. createXML writes
 * back only keys that have a default and whose text differs from it. copyPropertiesIn rebuilds
 * another model's maps from this one.
 */
package selvoza.jlab.jml;

import selvoza.core.variable.JVar;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import processing.data.XML;

public class JMLModel implements JMLTags
{
	/**
	 * The default source language for creating the project: {@code value} = "Processing"
	 */
	public static final String DEFAULT_SOURCE_LANGUAGE = "Processing";
	
	/**
	 * The default script language for scripting files: {@code value} = "Python"
	 */
	public static final String DEFAULT_SCRIPT_LANGUAGE = "Python";
	

	public HashMap<String, JVar> properties;
	public HashMap<String, JVar> defaultValues;	
	
	
	
	public JMLModel()
	{
		properties = new HashMap<String, JVar>();
		defaultValues = new HashMap<String, JVar>();

		// Subclass constructors run after this one and add their own defaults on top.
		setDefaultProperty("keep_after_merge", true);
	}
	
	public void setProperty(String name, Object value)
	{
		JVar var = new JVar(value);
		if(var.isInt())var.asInt();
		properties.put(name, var);
	}
	
	public JVar getProperty(String name)
	{
		JVar res = properties.get(name);
		if(res == null)
		{
			// Yields null when the key is in neither map.
			res = getDefaultProperty(name);
		}
		
		return res;
	}
	
	public void deleteProperty(String name)
	{
		// The default entry stays, so a later getProperty returns the default value.
		properties.remove(name);
	}
	
	public HashMap<String, JVar> getCustomProperties()
	{
		HashMap<String, JVar> result = new HashMap<String, JVar>();
		
		for(String key : properties.keySet())
		{
			// The map is new but holds the same JVar objects as properties.
			if(defaultValues.get(key) == null) result.put(key, properties.get(key));
		}
		return result;
	}
	public void setDefaultProperty(String name, Object value)
	{
		// Separate JVar objects keep the current value and the default from being one instance.
		properties.put(name, new JVar(value));
		defaultValues.put(name, new JVar(value));
	}
	public JVar getDefaultProperty(String name)
	{
		return defaultValues.get(name);
	}
	/**
	 * A property counts as instance only when its text differs from the default's; a key with a
	 * value but no default (a custom one) always counts.
	 */
	public final boolean isInstanceProperty(String name)
	{
		JVar attribute = getProperty(name);
		JVar defaultAttribute = getDefaultProperty(name);
		
		if(attribute != null)
		{
			return defaultAttribute == null || !attribute.toString().equals(defaultAttribute.toString());
		}
		
		return false;
	}
	
	public void fromXML(XML source)
	{		
		if(source.getAttributeCount() <= 0) return;
		
		String[] attributes = null;
		
			attributes = source.listAttributes();
			
			for(String attribute : attributes)
			{
				setProperty(attribute, source.getString(attribute));
			}
	}
	
	public XML createXML(String tag)
	{
		XML xml = new XML(tag);
		try
		{
			
			
			for(Map.Entry<String, JVar> entry : properties.entrySet())
			{
				// Example: with default keep_after_merge true, a value of false is written and a
				// value of true is left out.
				if(defaultValues.get(entry.getKey()) != null && !defaultValues.get(entry.getKey()).toString().equals(entry.getValue().toString()))
				{
					xml.setString(entry.getKey(), entry.getValue().getString());
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
		return xml;
	}
	
	
	public <T extends JMLModel> void copyIn(T model)
	{
		copyPropertiesIn(model);
	}
	
	public final void copyPropertiesIn(JMLModel model)
	{
		// Defaults are copied first with JVar.copy, replacing the target's map outright.
		model.defaultValues = new HashMap <String, JVar>();
		
		for(Map.Entry<String, JVar> entry : defaultValues.entrySet())
		{
			model.defaultValues.put(entry.getKey(), entry.getValue().copy());
		}
	
		
		
		model.properties = new HashMap<String, JVar>();
		
			for(Map.Entry<String, JVar> entry : properties.entrySet())
			{
				// Values go through setProperty, which wraps each in a new JVar.
				model.setProperty(entry.getKey(), entry.getValue());
			}
	}
	
	
	@Override
	public final boolean equals(Object obj)
	{		
		if(!(obj instanceof JMLModel))return false;
		
		// Any two models with equal toString text compare equal, whatever their class.
		return this.toString().equals(obj.toString());
	}
	
	
	/**
	 * Uses the public constructor with no arguments and returns null when loading or
	 * construction fails.
	 */
	@SuppressWarnings("unchecked")
	public <E> E newInstance(String className)
	{
		E instance = null;
		
		try
		{
			Class<?> objectClass = Class.forName(className);
			
			 Constructor<?> basicConstructor = objectClass.getConstructor();
			 // The cast is unchecked, so a wrong type only fails where the caller uses the result.
			 instance = (E) basicConstructor.newInstance();
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return instance;
	}

}
