/*
 * Creates request handlers by reflection: the namespace URI picks a package prefix from a static
 * table filled at class load, and the request name completes the class name. The class is then
 * built through its constructor taking a CMStore and initialised before it is returned.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.store.CMStore;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class RequestHandlerFactory {
	
	private static Map packageBases_ = new HashMap();
	
	static {
		addPackageBase("http://developer.norbevia.com/schemas/bibus/3/", "com.norbevia.cm.request.");
		addPackageBase("http://developer.norbevia.com/schemas/contentManagerService/1","com.norbevia.cm.request.contentManagerService.v1.");
	}
	
	public RequestHandler getNewHandler(CMStore store, String sNamespace, String sName) throws CMException
	{
		RequestHandler rh = null;
		Class cls = null;
		// For example, the bibus namespace and name "query" give "com.norbevia.cm.request.query".
		String sClassName = ((String)packageBases_.get(sNamespace)) + sName;
		
		try
		{
			cls = Class.forName(sClassName);
		}
		catch (ClassNotFoundException e)
		{
		}
		
		// When the bare name has no class, the name with a Request suffix is tried, e.g.
		// queryRequest, and only that second miss is reported.
		if (cls == null)
		{
			try 
			{
				sClassName += "Request";
				cls = Class.forName(sClassName);
			}
			catch(ClassNotFoundException e)
			{
				throw new CMException(e,"cmUnknownRequest",new CMException.Parm[] {new CMException.Parm("Name",sName)});
			}
		}

		if (cls == null)
			throw new CMException("cmUnknownRequest",new CMException.Parm[] {new CMException.Parm("Name",sName)});
		
		// Any failure building the instance, such as no public CMStore constructor or a class that
		// is not a RequestHandler, becomes cmBadRequest.
		try 
		{
			Class paramTypes[] = new Class[1];
			paramTypes[0] = CMStore.class;
			Constructor c = cls.getConstructor(paramTypes);
			Object[] args = new Object[1];
			args[0] = store;
			rh = (RequestHandler)c.newInstance(args);
		}
		catch (Exception e)
		{
			throw new CMException(e,"cmBadRequest");
		}
		
		if (rh != null)
		{
			rh.init();
			return rh;
		}
		
		throw new CMException("cmUnknownRequest",new CMException.Parm[] {new CMException.Parm("Name",sName)});
	}
	
	private static void addPackageBase(String namespaceURI, String packageBase)
	{
		packageBases_.put(namespaceURI, packageBase);
	}
}
