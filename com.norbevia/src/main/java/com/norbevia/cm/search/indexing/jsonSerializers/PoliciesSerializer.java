/*
 * Converts a binary security policy into a JSON object listing, per permission, the search paths
 * granted and denied. The blob goes through the DescribePolicy call together with a property
 * request, the returned XML is parsed with dom4j, and each permission entry's search path is
 * appended to a grant or deny list held in two maps that are filled before being copied into the
 * result. The output has the shape {"grant":{"read":[...],"write":[...],...},"deny":{...}}, with
 * all five permission lists present even when empty.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class PoliciesSerializer implements JSONSerializer {
	private static final String READ 		= "read";
	private static final String EXECUTE 	= "execute";
	private static final String TRAVERSE 	= "traverse";
	private static final String WRITE 		= "write";
	private static final String SETPOLICY 	= "setPolicy";
	
	private static final String GRANT		= "grant";
	private static final String DENY 		= "deny";
	private static final String NAME 		= "name";
	private static final String ACCESS 		= "access";
	
	@Override
	public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) throws CMException {
		return convertPolicyBlob((byte[]) value);
	}
	
	private JSONObject convertPolicyBlob(byte[] arrPolicy) throws CMException{
		// An empty blob skips the service call and yields an empty JSON object with no grant or
		// deny keys.
		if(arrPolicy.length > 0){
			try {	
				// Requested property list for the description: a SOAP-encoded array asking only
				// for the searchPath of each security object, which extractPolicyInformation later
				// reads.
				String val = "<properties xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[]\"><item xsi:type=\"cm:propEnum\">searchPath</item></properties>";
	
				String policiesXML = CMServlet.AAA.DescribePolicy(null, arrPolicy, val, null);
				Map<String, JSONArray> allGrants = new HashMap<>();
				Map<String, JSONArray> allDenies = new HashMap<>();
				
				// Pre-filling both maps with an empty array per permission lets addCamId append
				// without creating lists and makes every permission key appear in the output.
				initializeMapWithPermissionSets(allGrants);
				initializeMapWithPermissionSets(allDenies);
				
				getGrantDenyPolicies(policiesXML, allGrants, allDenies);
				
				return createJSONObject(allGrants, allDenies);
			}
			catch(Exception ex) {
				// Every failure, including the cmBadXML exception from parsing, is rethrown as a
				// CMException with cmNoReadPolicy.
				throw new CMException(ex, "cmNoReadPolicy");
			}
	    }
		return new JSONObject();
	}
	
	private void initializeMapWithPermissionSets(Map<String, JSONArray> map){
		map.put(READ, new JSONArray());
		map.put(WRITE, new JSONArray());
		map.put(EXECUTE, new JSONArray());
		map.put(SETPOLICY, new JSONArray());
		map.put(TRAVERSE, new JSONArray());
	}
	
	private void getGrantDenyPolicies(String policiesXML, Map<String, JSONArray> allGrants, Map<String, JSONArray> allDenies) throws Exception{
		try{
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document policies = reader.read(new ByteArrayInputStream(policiesXML.getBytes(Charset.forName("UTF-8"))));
			
			// Each item under the policies value is one policy: a security object plus its
			// permission list.
			List<Node> policyNodes = policies.selectNodes("/bus:policies/value/item");
			Iterator<Node> policyIter = policyNodes.iterator();
			
			while(policyIter.hasNext()){
				extractPolicyInformation(policyIter.next(), allGrants, allDenies);
			}
		}
		catch(DocumentException ex){
			throw new CMException(ex, "cmBadXML");
		}
	}
	
	private void extractPolicyInformation(Node policy, Map<String, JSONArray> allGrants, Map<String, JSONArray> allDenies){
		// The search path of the policy's security object is the ID added to each matching
		// permission list.
		String camId = getTextFromInnerNode(policy, "securityObject/searchPath/value");
		
		List<Node> permissionNodes = policy.selectNodes("permissions/item");
		Iterator<Node> nodeIter = permissionNodes.iterator();
			
		while(nodeIter.hasNext()){
			extractGrantDenyInformation(nodeIter.next(), camId, allGrants, allDenies);
		}
	}
	
	private void extractGrantDenyInformation(Node permission, String camId, Map<String, JSONArray> allGrants, Map<String, JSONArray> allDenies){
		String name = getTextFromInnerNode(permission, NAME);
		String access = getTextFromInnerNode(permission, ACCESS);
		
		// Example: a policy whose search path is X, with read granted and write denied, adds X to
		// grant.read and deny.write.
		if(GRANT.equals(access)){
			addCamId(allGrants.get(name), camId);
		}
		else if(DENY.equals(access)){
			addCamId(allDenies.get(name), camId);
		}
	}
	
	private void addCamId(JSONArray grantOrDeny, String camId){
		// Permission names outside the five pre-filled ones find no list and are dropped without
		// error.
		if(grantOrDeny != null){
			grantOrDeny.add(camId);
		}
	}
	
	private String getTextFromInnerNode(Node parentNode, String path){
		return parentNode.selectSingleNode(path).getText();
	}
	
	private JSONObject createJSONObject(Map<String, JSONArray> grant, Map<String, JSONArray> deny){
		JSONObject jsonObj = new JSONObject(); 
		jsonObj.put(GRANT, buildPolicyObject(grant));
		jsonObj.put(DENY, buildPolicyObject(deny));
		
		return jsonObj;
	}
	
	private JSONObject buildPolicyObject(Map<String, JSONArray> policy){
		JSONObject obj = new JSONObject();
		
		obj.put(READ, policy.get(READ));
		obj.put(WRITE, policy.get(WRITE));
		obj.put(EXECUTE, policy.get(EXECUTE));
		obj.put(SETPOLICY, policy.get(SETPOLICY));
		obj.put(TRAVERSE, policy.get(TRAVERSE));
		
		return obj;
	}
}
