/*
 * Runs an account-validation query step by borrowing a request document from the pool that the
 * concrete subclass supplies through getDocPool. It fills that document's header slot and its
 * ACCOUNT_VALIDATOR slot, then executes it as a static request into the output stream. The
 * validator is read once from the step specification at construction.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;

import java.io.OutputStream;

import org.xml.sax.SAXException;

public abstract class AbstractAccountFunctionStep extends QueryFunctionStep
{

	private String validator;

	public AbstractAccountFunctionStep(String _name, String _id, CustomFunctionPlugin _plugin, XMLElement stepSpecification) throws CMException
	{
		super(_name, _id, _plugin);
		validator = getValidator(stepSpecification);
	}

	@Override
	public void runFunctionStep(OutputStream os) throws SAXException, CMException
	{
		XMLDocPool docPool = getDocPool();
		// A null pool means the subclass's static initialize has not been called yet.
		if(docPool == null)
		{
			throw new RuntimeException("Doc Pool is not initialized");
		}

		CustomXMLDocumentContainer doc = docPool.getDocFromPool();
		// The validator has to be written into the borrowed document before it runs, because a
		// pooled document can still hold the value set by its previous user.
		replaceVariablesInXMLDoc(validator, doc);
		runStaticRequest(doc.getXMLDoc(), os);
		docPool.returnDocToPool(doc);
	}

	protected abstract XMLDocPool getDocPool();

	private void replaceVariablesInXMLDoc(String validator, CustomXMLDocumentContainer doc)
	{
		 replaceHeaderInDoc(doc);
		 doc.replaceVariable("ACCOUNT_VALIDATOR", validator);
	}
}
