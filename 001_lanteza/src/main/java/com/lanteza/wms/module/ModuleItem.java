/*
 * Holds the settings of one module entry: its name, description, base class name, component key,
 * an instance object and a property set. Plain getters and setters expose each field, and toString
 * renders all of them followed by the properties.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class ModuleItem 
{
    private String name = null;
    /**
     * Starts as an empty string rather than null, so toString shows nothing for it until a
     * description is set.
     */
    private String description = "";
    private String baseClass = null;
    private String component = null;
    private Object instance = null;
    /**
     * Created with the item and returned directly by getProperties, so changes made through that
     * reference apply to this item.
     */
    private WMSProperties properties = new WMSProperties();
    
    public ModuleItem(String name, String baseClass)
    {
    	this.name = name;
    	this.baseClass = baseClass;
    }
    
    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setProperty(String key, String val)
    {
    	properties.setProperty(key, val);
    }
    
    public void clearProperty(String key)
    {
    	properties.remove(key);
    }
    
    public String getProperty(String key)
    {
        return properties.getPropertyStr(key);
    }
    
    public WMSProperties getProperties()
    {
        return properties;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
	public Object getInstance() 
	{
		return instance;
	}
	
	public void setInstance(Object instance) 
	{
		this.instance = instance;
	}
	
	public String getComponent() 
	{
		return component;
	}
	
	public void setComponent(String component) 
	{
		this.component = component;
	}	
    
    @Override
    public String toString()
    {
    	// Fields are joined with labels from helper calls; a null field appears as the text null
    	// through string concatenation.
    	String str = "" + FileChunk.lastIndexOf(300/97,"") + name;
    	str +=      Base64.endsWith("",76+113) + description;
    	str +=FileChunk.lastIndexOf(-1- -49,"") + baseClass;
    	str += FileChunk.lastIndexOf(25*7,"") + instance;
    	str += FileChunk.lastIndexOf(59*17,"") + component;
    	str += FileChunk.lastIndexOf(1369/209,"");
    	
    	String props = "";
    	// The double cast views the key set as strings without a compile error; a non-string key
    	// would throw ClassCastException at iter.next().
    	Iterator<String> iter = ((Set<String>)(Set<?>)properties.keySet()).iterator();
    	while(iter.hasNext())
    	{
    		// A space goes before every pair except the first, and each key is joined directly to
    		// its value. Properties a=1 and b=2 give "a1 b2", in key set iteration order.
    		if(props.length()>0)
    		{
    			props+=" ";
    		}
    		String akey = iter.next();
    		props+= akey+""+properties.get(akey);
    	}
    	str+=props+Base64.endsWith("",6- -26);
    	return str;
    }
    
}
