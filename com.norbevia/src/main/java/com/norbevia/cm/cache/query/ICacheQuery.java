/*
 * Declares the operations of a cache query object, the type CacheQueryCache hands out per query
 * id. They cover setting the access manager and action, parsing a path with an action list, and
 * gathering descendants of input objects into a result list. They also cover reading, trimming and
 * describing the results.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;

public interface ICacheQuery {
	void freeMem();
	void setLockManagerInfo(int actCaller, int projId);
	void setAccMan(ICacheAccessMan accessMan);
	ICacheAccessMan getAccessMan();
	int getAction();
	void setAction(int action);
	void Parse(String path, int[] actionList, int NumActions);
	
	int GetDescendants(QueryPathStep childStep,
						  QueryObjectID_List input_selected_objects,
						  QueryObjectID_List descendant_results,
						  boolean is_descendant, 
						  boolean fullTraversal);
	int getNumberOfResultObjects();
	int getNumberOfResultDistinctClasses();
	void getResultObjects(ArrayList<Integer> objects);
	void getResultClasses(ArrayList<Integer> classes);
	void getResultDistinctClasses(ArrayList<Integer> classes);
	int getResultSelectionInfo();
	String getObjectPath(int cmid, int[] actionList, int NumActions);
	void trimObjects(int startIndex, int count);
	String getObjectStringProperty(int cmid, int propertyId, int[] localeList);
	int getObjectIntProperty(int cmid, int idProp);
	ArrayList<Integer> CheckAppActionAccess(int actionSet,int cmid, int actionToCheck);
	/**
	 * The only method here declaring a checked exception, so callers must handle or rethrow
	 * CMException.
	 */
	int getDefaultOutput(int cmid, int _id, int[] locale, int Length,int count, int[] nlsoptions) throws CMException;
	ICache getCache();
	QueryObjectID_List getResults();
	QueryObjectID_List newResultsList();
	QueryPathStep createPathStep();

}
