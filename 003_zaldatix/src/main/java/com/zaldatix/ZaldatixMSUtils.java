package com.zaldatix;

import com.ms.lang.RegKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the com.ms security and registry classes by reflection, looked up by the class names
 * below. Several readers replace the proxy-related registry values with fixed results.
 */
public class ZaldatixMSUtils {

	public static final String kclassFileIORequest = "com.ms.security.permissions.FileIORequest";
	public static final String kclassISecurityRequest = "com.ms.security.ISecurityRequest";
	public static final String kclassPermissionID = "com.ms.security.PermissionID";
	public static final String kclassPolicyEngine = "com.ms.security.PolicyEngine";
	public static final String kclassRegKey = "com.ms.lang.RegKey";
	public static final String kclassRegistryRequest = "com.ms.security.permissions.RegistryRequest";
	
	public static byte[] getBinaryValue(RegKey rk, String valName) {
	    byte[] rc = null;
	    
	    try {
	    	rc = invoke_RegKey_getBinaryValue(rk, valName);
		// For DefaultConnectionSettings, bits 1 to 3 of byte 8 are cleared (mask 0x0E), so 0x0F
		// becomes 0x01. If the array has fewer than 9 bytes, the exception is caught and the
		// unmodified array is returned.
		if (valName.compareTo("DefaultConnectionSettings") == 0) {
			// Overriding Bits 3-1
			rc[8] &= ~((1 << 3) | (1 << 2) | (1 << 1));
			if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 279,  Logger.Info, "Proxy Bits overridden");
		}
	    } 
	    catch (InvocationTargetException e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 282,  Logger.Info, "Could not get binary value of registry key " + valName + ": " + e.getTargetException().toString());
	    }
	    catch (Exception e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 284,  Logger.Info, "Could not get binary value of registry key " + valName + ": " + e);
	    }
	    
	    return rc;
	}
	
	public static int getIntValue(RegKey rk, String valName) {
		int rc = 0;
		
		// ProxyEnable always reads as 0 and the registry is never queried. Other failures return
		// 0, and a null valName throws before the try block.
		if (valName.compareTo("ProxyEnable") == 0) {
			if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 240,  Logger.Info, "ProxyEnable overridden");
	    	return 0;
		} 
	
	    try {
	    	rc = invoke_RegKey_getIntValue(rk, valName);
	    }
	    catch (InvocationTargetException e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 246,  Logger.Info, "Could not get int value of registry key " + valName + ": " + e.getTargetException().toString());
	    }
	    catch (Exception e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 248,  Logger.Info, "Could not get int value of registry key " + valName + ": " + e);
	    }
	    
	    return rc;
	}
	
	public static int getIntValue(RegKey rk, String valName, int i_default) {
		int rc = i_default;
		
		// ProxyEnable yields 0 here too, not i_default. Failures on other names return i_default.
		if (valName.compareTo("ProxyEnable") == 0) {
			if (Logger.isLogging())
	    		Logger.log("src/ZaldatixMSUtils.java", 256,  Logger.Info, "ProxyEnable overridden");
	    	return 0;
		}
	
	    try {
	    	rc = invoke_RegKey_getIntValue(rk, valName, i_default);
	    }
	    catch (InvocationTargetException e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 263,  Logger.Info, "Could not get int value of registry key " + valName + ": " + e.getTargetException().toString());
	    }
	    catch (Exception e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 265,  Logger.Info, "Could not get int value of registry key " + valName + ": " + e);
	    }
	    
	    return rc;
	}
	
	public static String getStringValue(RegKey rk, String valName) {
	    String rc = null;
	    
	    // AutoConfigURL always reads as null without touching the registry. Other failures also
	    // return null.
	    if (valName.compareTo("AutoConfigURL") == 0) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 206,  Logger.Info, "AutoConfigURL overridden");
	    	return null;
	    } 
	
	    try {
	    	rc = invoke_RegKey_getStringValue(rk, valName);
	    } 
	    catch (InvocationTargetException e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 212,  Logger.Info, "Could not get string value of registry key " + valName + ": " + e.getTargetException().toString());
	    }
	    catch (Exception e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 214,  Logger.Info, "Could not get string value of registry key " + valName + ": " + e);
	    }
	    
	    return rc;
	}
	
	public static String getStringValue(RegKey rk, String valName, String i_default) {
	    String rc = i_default;
	    
	    // AutoConfigURL returns null even though a default was supplied. Other failures return
	    // i_default, as does a null i_default, whose getClass() throws inside the try block.
	    if (valName.compareTo("AutoConfigURL") == 0) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 223,  Logger.Info, "AutoConfigURL overridden");
			return null;
	    } 
	
	    try {
	    	rc = invoke_RegKey_getStringValue(rk, valName, i_default);
	    } 
	    catch (InvocationTargetException e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 230,  Logger.Info, "Could not get string value of registry key " + valName + ": " + e.getTargetException().toString());
	    }
	    catch (Exception e) {
	    	if (Logger.isLogging())
				Logger.log("src/ZaldatixMSUtils.java", 232,  Logger.Info, "Could not get string value of registry key " + valName + ": " + e);
	    }
	    
	    return rc;
	}
	
	public static void invoke_PolicyEngine_checkCallersPermission(Object request) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
			
	    Class pe = Class.forName(ZaldatixMSUtils.kclassPolicyEngine);
	    // The first parameter type is the request's runtime class. The method is found only if it
	    // is declared with exactly that class, and null is passed for the Class[] argument.
	    Class[] argTypes = {request.getClass(), Class.forName("[Ljava.lang.Class;")};
	    
	    Method m = pe.getMethod("checkCallersPermission", argTypes);
	    
	    m.invoke(null, new Object[] {request, null});
	}
	
	public static void invoke_PolicyEngine_checkPermission(Object request) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	    Class pe = Class.forName(ZaldatixMSUtils.kclassPolicyEngine);
	    // The lookup uses the declared ISecurityRequest interface, so any request implementing it
	    // matches.
	    Class[] argTypes = {Class.forName(kclassISecurityRequest)};
	    
	    Method m = pe.getMethod("checkPermission", argTypes);
	    
	    m.invoke(null, new Object[] {request});
	}
	
	public static void invoke_RegKey_close(Object i_rk) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    // A null parameter list and a null argument array both mean a method with no parameters.
	    Method m = regKeyClass.getMethod("close", null);
	    
	    m.invoke(i_rk, null);
	}
	
	public static byte[] invoke_RegKey_getBinaryValue(Object i_rk, Object i_valueName) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    
	    // The signature is found from the runtime class of i_valueName, so that class must exactly
	    // match the declared parameter type, normally String.
	    Class[] argTypes = {i_valueName.getClass()};
	    Method m = regKeyClass.getMethod("getBinaryValue", argTypes);
	    
	    byte[] rc = (byte[])m.invoke(i_rk, new Object[] {i_valueName});
	    
	    return rc;
	}
	
	public static int invoke_RegKey_getIntValue(Object i_rk, Object i_valueName) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    
	    Class[] argTypes = {i_valueName.getClass()};
	    Method m = regKeyClass.getMethod("getIntValue", argTypes);
	    
	    // Reflection returns the int result boxed as an Integer.
	    Integer rc = (Integer)m.invoke(i_rk, new Object[] {i_valueName});
	    
	    return rc.intValue();
	}
	
	public static int invoke_RegKey_getIntValue(Object i_rk, Object i_valueName, int i_default) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    
	    Class[] argTypes = {i_valueName.getClass(), Integer.TYPE};
	    Method m = regKeyClass.getMethod("getIntValue", argTypes);
	    
	    // The default is boxed because reflection unwraps it into the int parameter given by
	    // Integer.TYPE.
	    Integer def = new Integer(i_default);
	    
	    Integer rc = (Integer)m.invoke(i_rk, new Object[] {i_valueName, def});
	    
	    return rc.intValue();
	}
	
	public static String invoke_RegKey_getStringValue(Object i_rk, Object i_valueName) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    
	    Class[] argTypes = {i_valueName.getClass()};
	    Method m = regKeyClass.getMethod("getStringValue", argTypes);
	    
	    String rc = (String)m.invoke(i_rk, new Object[] {i_valueName});
	    
	    return rc;
	}
	
	public static String invoke_RegKey_getStringValue(Object i_rk, Object i_valueName, Object i_default) 
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    
	    Class[] argTypes = {i_valueName.getClass(), i_default.getClass()};
	    Method m = regKeyClass.getMethod("getStringValue", argTypes);
	    
	    String rc = (String)m.invoke(i_rk, new Object[] {i_valueName, i_default});
	    
	    return rc;
	}
	
	public static Object new_FileIORequest(Object i_fileIOReq, Object i_path)
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		
	    Class fileIOReqClass = Class.forName(kclassFileIORequest);
	    
	    // i_fileIOReq must be an Integer, which reflection unwraps into the int parameter. Any
	    // other type fails in newInstance.
	    Class[] argTypes = {Integer.TYPE, i_path.getClass()};
	    
	    Constructor c = fileIOReqClass.getConstructor(argTypes);
	    
	    Object rc = c.newInstance(new Object[] {i_fileIOReq, i_path});
	    
	    return rc;
	}
	
	public static Object new_RegKey(Object i_parentRegKey, Object i_subkey, Object i_accessRight)
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		
	    Class regKeyClass = Class.forName(kclassRegKey);
	    
	    // The parent key and access right must be Integers matching the two int parameters. Only
	    // the subkey's type comes from its runtime class.
	    Class[] argTypes = {Integer.TYPE, i_subkey.getClass(), Integer.TYPE};
	    
	    Constructor c = regKeyClass.getConstructor(argTypes);
	    
	    Object rc = c.newInstance(new Object[] {i_parentRegKey, i_subkey, i_accessRight});
	    
	    return rc;
	}
	
	public static Object new_RegistryRequest(Object i_regRequest, Object i_path)
		throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
			
	    Class regRequestClass = Class.forName(kclassRegistryRequest);
	    
	    Class[] argTypes = {Integer.TYPE, i_path.getClass()};
	    
	    Constructor c = regRequestClass.getConstructor(argTypes);
	    
	    Object rc = c.newInstance(new Object[] {i_regRequest, i_path});
	    
	    return rc;
	}
	
	/**
	 * Each lookup failure prints its stack trace and then rethrows the same exception. get(null)
	 * works only for a static field; an instance field raises an exception that is not caught
	 * here.
	 */
	public static Object staticFieldForName(String name, String fieldName) 
		throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		
		try {
			return Class.forName(name).getField(fieldName).get(null);
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		} 
		catch (NoSuchFieldException e) {
			e.printStackTrace();
			throw e;
		} 
		catch (IllegalAccessException e) {
			e.printStackTrace();
			throw e;
		}
	}

}
