/*
 * Holds a multi-valued configuration parameter whose values are child Parameter objects kept in a
 * TreeSet ordered by MyOrderComparator. load reads the metadata and keeps a trimmed copy of the
 * element as a template for each item. It also applies the default and works out from maxOccurs
 * whether more values may be added. setValue fills the set from crn:parameter children (element
 * parameters), from crn:item children, or from a caller's ArrayList. write puts the values back as
 * crn:item elements, encrypting or decrypting item text through the DataManager's session as
 * asked, while getValue, getBadValue and getErrorMsg summarise the items for display.
 */
package com.norbevia.crconfig.data;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.data.crypto.IEncryptingSession;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class ArrayParameter extends Parameter implements Cloneable
{
	/**
	 * Qualified names used to pick out crn:parameter, crn:value and crn:item children when reading
	 * values.
	 */
	private static final Namespace nsCRN = new Namespace("crn","http://developer.norbevia.com/schemas/crconfig/1/");
	private static final QName qnPARAMETER = new QName("parameter", nsCRN);
	private static final QName qnVALUE = new QName("value", nsCRN);
	private static final QName qnITEM = new QName("item", nsCRN);

	/**
	 * Current child values, iterated in MyOrderComparator order; getCurrentValues hands out this
	 * same set, so changes made through it act on this parameter.
	 */
	Set m_lCurrentValues = null;
	/**
	 * Set when an element parameter arrives without a value and cleared by setValue(Object);
	 * isEqual reports it.
	 */
	boolean m_bDirty = false;
	/**
	 * True when maxOccurs is "unbounded" or above the number of available values; isUnique then
	 * accepts values outside that list.
	 */
	boolean m_bCanAddValues = false;

	public ArrayParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
		m_lCurrentValues = new TreeSet(new MyOrderComparator());
	}

	public Object clone()
	{
		// The set is rebuilt from a clone of each item, so edits to the copy's items don't reach
		// this object's items.
		ArrayParameter newAP = (ArrayParameter) super.clone();
		newAP.m_lCurrentValues = new TreeSet(new MyOrderComparator());
		Iterator iter = m_lCurrentValues.iterator();
		while (iter.hasNext())
		{
			Parameter p = (Parameter) iter.next();
			Parameter newP = (Parameter) p.clone();
			newAP.m_lCurrentValues.add(newP);
		}
		return newAP;
	}
	
	/**
	 * Reads the metadata for this object from the preferences file
	 * 
	 * @param parentFolder	the parent that has these parameters
	 * @param elem			the DOM element associated with these parameters
	 * @return boolean		true on success
	 */
	public boolean load(Folder parentFolder, Element elem)
	{
		// Stops before any array-specific setup if the base metadata fails to load.
		boolean bSuccess = super.load(parentFolder, elem);
		if(!bSuccess) return false;

		//
		// Set meta data for this parameter
		//
		setMetaData(elem);

		// The default is kept only if a throwaway item of the element type accepts it, so an
		// invalid default leaves m_defaultValue as it was.
		String sDefaultValue = elem.attributeValue("default", "");
		if (sDefaultValue.length() != 0)
		{
			Parameter p = createParamElement(m_elemType);
			boolean bRetValue = p.load(null, elem);
			if (bRetValue)
			{
				bRetValue = p.setValue(sDefaultValue);
				if (bRetValue)
					m_defaultValue = sDefaultValue;
			}
		}

		// A fresh set before setToDefault, which fills it from the sorted value list or the single
		// default; with neither, it stays empty.
		m_lCurrentValues = new TreeSet(new MyOrderComparator());	
		setToDefault();
		
		//
		// Set if this parameter can add values
		//
		String sMaxOccurs = elem.attributeValue("maxOccurs", "");
		if (sMaxOccurs.length() != 0) {
			if (sMaxOccurs.compareTo("unbounded") == 0)
			{
				m_bCanAddValues = true;
			}
			else
			{
				boolean bMaxOccursInvalid = false;
				Integer maxOccurs = null;
				try
				{
					maxOccurs = new Integer (sMaxOccurs);					
					if (maxOccurs.intValue() < 0) bMaxOccursInvalid = true;
				}
				catch (NumberFormatException e)
				{
					if(CnfgLog.isDebugEnabled()) CnfgLog.debug(e);

					bMaxOccursInvalid = true;
				}

				if (!bMaxOccursInvalid)
				{
					// A null value list counts as zero entries, so any limit above zero then
					// allows adding.
					if (maxOccurs.intValue() > (getValues() == null ? 0 : getValues().size()) )
						m_bCanAddValues = true;
				}
			}
		}
		return true;
	}

	/**
	 * Keeps a copy of elem with array-level attributes removed; setItemValue and setToDefault load
	 * each new item from this copy, so items don't take the array's name, occurrence limits,
	 * labels or actions. encrypted is removed too and set on each item by setItemValue instead,
	 * while attributes outside this list, such as default, stay on the copy.
	 */
	private void setMetaData(Element elem)
	{
		m_Elem = (Element) elem.clone();

		Attribute tempAtt = m_Elem.attribute("name");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("dependency");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("viewList");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("mandatory");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("encrypted");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("units");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("minOccurs");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("maxOccurs");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("msgBase");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("arrayType");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("label");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("description");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("help");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
		tempAtt = m_Elem.attribute("action");
		if(null != tempAtt)
			m_Elem.remove(tempAtt);
	}

	public Element getMetaData()
	{
		return m_Elem;
	}
	
	/**
	 * Reads crn:parameter children into Parameters built from each child's crn:value xsi:type. The
	 * set is not cleared first, so parsed parameters join any already present. A child without a
	 * name, or one whose type createParamElement can't build, is skipped and makes the result
	 * false.
	 */
	public boolean setParameterValue(Element value_elem)
	{
		boolean bNoErrors = true;
		List parameterList = value_elem.elements(qnPARAMETER);
		for (Iterator parameterListIt=parameterList.iterator(); parameterListIt.hasNext();)
		{
			Element parameterElement = (Element) parameterListIt.next();
			if( null == parameterElement )
			{
				continue;
			}
			String parameterName = parameterElement.attributeValue("name");
			if( null == parameterName || parameterName.length()<=0 )
			{
				bNoErrors = false;
				continue;
			}
			Element curValueElement = parameterElement.element(qnVALUE);
			String sParamType = "";
			String sPrefix = "";
			if(curValueElement != null)
			{
				sParamType = curValueElement.attributeValue("xsi:type", "");
				sPrefix = "";
				if(sParamType.length() > 0)
				{
					// The prefix is the text before the first colon, e.g. "xsd:string" gives
					// "xsd"; a type without a colon gives an empty prefix.
					int idx = sParamType.indexOf(":");
					if(idx >= 0)
						sPrefix = sParamType.substring(0, idx);
				}
			}
			Parameter param = createParamElement(sParamType, sPrefix);
			if( null != param )
			{
				param.setName(parameterName);
				param.setLabel(parameterName);
				// A parameter with no crn:value gets an empty value and, unless the array is
				// disabled, marks it dirty, so isEqual later reports a change.
				if( curValueElement != null )
				{
					param.setValue(curValueElement);
				}
				else
				{
					param.setValue("");
					if(getDisabled() == false)
						setDirtyFlag(true);
				}
				m_lCurrentValues.add(param);
			}
			else
				bNoErrors = false;
		}
		return bNoErrors;
	}

	/**
	 * Rebuilds the set from crn:item children. Each item is loaded from the trimmed template and
	 * takes its order attribute, or -1 when that is absent, plus this array's encryption flag. A
	 * non-numeric order throws NumberFormatException out of this method.
	 */
	public boolean setItemValue(Element value_elem)
	{
		m_lCurrentValues.clear();
		
		// Values of an encrypted array that were stored unencrypted mark the
		// configuration dirty, so that it gets saved again.
		if( isEncrypted() )
		{
			String sEncrypted = value_elem.attributeValue("encrypted");
			if(sEncrypted == null || sEncrypted.equals("false"))
			{
				if(getDisabled() == false)
					DataManager.getInstance().setConfigDirtyFlag(true, getRestartServicesList());
			}
		}

		List lItemElements = value_elem.elements(qnITEM);
		boolean noError = true;
		for (int i = 0; i < lItemElements.size(); i++)
		{
			Element e = (Element) lItemElements.get(i);
			Parameter p = createParamElement(m_elemType);
			p.load(null, m_Elem);
		
			String sOrder = e.attributeValue("order", "");
			if (sOrder.length() != 0)
			{
				p.setOrder(new Integer(sOrder));
			} else
			{
				p.setOrder(new Integer("-1"));
			}
	
			p.setEncrypted(isEncrypted());
			// On an enabled array, an item rejected by isUnique is dropped, the configuration is
			// marked dirty and the result becomes false; this covers both values outside the
			// allowed list and repeats. Checking against the set being filled is what catches
			// repeats within the same element.
			if(getDisabled() == false)
			{
				String sValue = e.getText();
				boolean bRet = isUnique(sValue);
				if (!bRet)
				{
					DataManager.getInstance().setConfigDirtyFlag(true, getRestartServicesList());
					noError = false;
					continue;
				}
			}
			
			// An item whose value fails validation is still kept, with its bad value recorded so
			// that write reports it.
			boolean bRet = p.setValue(e.getText());
			if (!bRet)
			{
				noError = false;
				m_sBadValue = p.getBadValue();
			}
			m_lCurrentValues.add(p);
		}
		
		// An empty result on a mandatory array fails with an empty but non-null bad value, which
		// getBadValue returns ahead of any item's.
		if (isMandatory())
		{
			if (m_lCurrentValues.size() == 0)
			{
				noError = false;
				m_sBadValue = new String();
				addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.mandatory.values"));
			}
		}
		
		return noError;
	}

	/**
	* Sets the all values from the XML DOM.
	* 
	* @param value_elem	an element node holding one or more values
	* @return bool 	true if no errors occurred
	*/
	public boolean setValue(Element value_elem)
	{
		clearErrorMsg();
		if (isElementParameter() )
		{
			return setParameterValue(value_elem);
		}
		else
		{
			return setItemValue(value_elem);
		}	
	}

	public boolean canAddValues()
	{
		return m_bCanAddValues;
	}
		
	/**
	 * Checks the inherited value map, not the current set.
	 */
	public boolean hasValues()
	{
		if (null == m_values || m_values.isEmpty())
			return false;		
		return true;
	}

	/**
	 * Only the sortedArray data type, in any letter case, gets order attributes from write.
	 */
	public boolean isOrdered()
	{
		if (getDataType().compareToIgnoreCase("sortedArray") == 0)
			return true;
		return false;
	}
	
	public boolean isElementParameter()
	{
		return m_bIsElementParameter;
	}
	
	/**
	* Replaces the current values with the parameters of the given ArrayList.
	*/
	public boolean setValue(Object value)
	{
		// Starts from no bad value, no errors and not dirty, so isEqual reports equal after any
		// call.
		m_sBadValue = null;

		clearErrorMsg();
		setDirtyFlag(false);
		
		if( ArrayList.class.isInstance(value) )
		{
			ArrayList pList = (ArrayList) value;
			boolean noError = true;
		
			// check mandatory
			if (isMandatory())
			{			
				// An empty list on a mandatory array is an error, but the set is still cleared
				// below.
				if (pList.isEmpty())
				{
					noError = false;
					m_sBadValue = CnfgResource.getMessage("Message.errorOnValidation.mandatory");
					m_lastErrorMsg = new ArrayList();
					m_lastErrorMsg.add(m_sBadValue);
				}			
			}

			// The given Parameter objects themselves are stored, each renumbered by list position;
			// e.g. [a, b, c] get orders 0, 1, 2, replacing whatever order they had.
			m_lCurrentValues.clear();
			for (int i = 0; i < pList.size(); i++)
			{
				Parameter p = (Parameter) pList.get(i);
				p.setOrder(new Integer(i));
				m_lCurrentValues.add(p);
			}
		
			if (m_bFireValueChanged)
			{
				CnfgValueChangedEvent vce = new CnfgValueChangedEvent(this);
				DataManager.getInstance().fireValueChanged(vce);
			}
		
			return noError;
		}
	
		// Anything other than an ArrayList leaves the set unchanged, records a data-type error and
		// returns false, yet still fires the change event when that is enabled.
		m_sBadValue = CnfgResource.getMessage("Message.errorOnValidation.dataType");
		m_lastErrorMsg = new ArrayList();
		m_lastErrorMsg.add(m_sBadValue);
		
		if (m_bFireValueChanged)
		{
			CnfgValueChangedEvent vce = new CnfgValueChangedEvent(this);
			DataManager.getInstance().fireValueChanged(vce);
		}
		return false;
	}
	
	public void setDirtyFlag(boolean bIsDirty)
	{
		m_bDirty = bIsDirty;
	}

	/**
	 * The argument is ignored; the answer only reflects the dirty flag.
	 */
	public boolean isEqual(Object value)
	{
		return m_bDirty ? false : true;
	}
	
	/**
	 * Returns a short display text for the values: masked text for
	 * encrypted values, otherwise the first non-empty value.
	 * 
	 * @return Object the display text
	 */
	public Object getValue()
	{
		// Builds text from the first item with non-empty display text and adds "..." if more items
		// follow it; e.g. items "a" and "b" give "a...", while a lone "a" gives "a". If any item
		// reached up to that point is encrypted, or is exactly the CredentialParameter or
		// SystemPasswordParameter class, the whole result becomes the mask instead; subclasses of
		// those two don't match the class test.
		StringBuffer appendedText = new StringBuffer();
        
        	Iterator iter = m_lCurrentValues.iterator();
        	while (iter.hasNext())
        	{
        		Parameter p = (Parameter) iter.next();
        		if( p.isEncrypted() || (p.getClass() == CredentialParameter.class) || (p.getClass() == SystemPasswordParameter.class) )
        		{
        			// '***************' - 15 '*'s
        			return "***************";
        		}

        		String currentText;
			if( isElementParameter() )
				// params are displayed by name
				currentText = p.getName();
			else
				// items are not necessarily displayable but we piece together enough to give an idea of what they are
				currentText = p.getDisplayValue();

			if( currentText == null || currentText.length()==0 )
			{
				continue;
			}
			appendedText.append(currentText);
			if( iter.hasNext() )
			{
				appendedText.append("...");
			}
			break;
        	}
		// With no displayable item, the edit button label is shown.
		if( appendedText.length()==0 )
	        	return CnfgResource.getMessage("Label.editButton");
	        return appendedText.toString();
	}

	public Set getCurrentValues()
	{
		return m_lCurrentValues;
	}
	
	/**
	 * The array's own messages win; when it has none, the first item with messages supplies them.
	 * Relies on m_lastErrorMsg being non-null.
	 */
	public ArrayList getErrorMsg()
	{
		if (m_lastErrorMsg.size() == 0)
		{
			Iterator iter = m_lCurrentValues.iterator();
			while (iter.hasNext())
			{
				Parameter p = (Parameter) iter.next();
				if (p.getErrorMsg().size() == 0)
				{
					continue;
				}
				return p.getErrorMsg();
			}
		}
		return m_lastErrorMsg;
	}

	/**
	 * Returns the array's own bad value first; otherwise it takes the first item's and caches it,
	 * so that value sticks until setValue(Object) or setBadValue clears it.
	 */
	public String getBadValue()
	{
		if (m_sBadValue != null)
			return m_sBadValue;
	
		Iterator iter = m_lCurrentValues.iterator();
		while (iter.hasNext())
		{
			Parameter p = (Parameter) iter.next();
			if (p.getBadValue() == null)
			{
				continue;
			}
			m_sBadValue = p.getBadValue();
			return m_sBadValue;					
		}
		return null;
	}

	/**
	 * Recomputes the bad value from the items; unlike getBadValue, the last item with one wins,
	 * e.g. item bad values null, "x", "y" give "y".
	 */
	public void setBadValue()
	{
		m_sBadValue = null;
		Iterator iter = m_lCurrentValues.iterator();
		while (iter.hasNext())
		{
			Parameter p = (Parameter) iter.next();
			if (p.getBadValue() == null)
			{
				continue;
			}
			m_sBadValue = p.getBadValue();
		}
	}
	
	public boolean hasDefault()
	{
		return (m_values != null || m_defaultValue != null);	
	}
	
	/**
	 * With a sorted value list, the current items must match it pairwise in iteration order and in
	 * count; e.g. three defaults against two current items gives false. Otherwise only a single
	 * item counts, matching m_defaultValue by string, and a single item with a null value counts
	 * as default.
	 */
	public boolean isDefault()
	{
		if (hasDefault())
		{
			if (m_sortedValues != null)
			{
				Iterator iter1 = m_sortedValues.iterator();
				Iterator iter2 = m_lCurrentValues.iterator();
				while (iter1.hasNext() && iter2.hasNext())
				{
					Parameter p1 = (Parameter) iter1.next();
					Parameter p2 = (Parameter) iter2.next();
					if (!p1.isEqual(p2.getValue()))
						return false;
				}
				
				if( !iter1.hasNext() && !iter2.hasNext() )
					return true;

			} else if (m_defaultValue != null && m_lCurrentValues.size() == 1)
			{
				Iterator iter = m_lCurrentValues.iterator();
				if (iter.hasNext())
				{
					Parameter p = (Parameter) iter.next();
					Object currentValue = p.getValue();
					if (currentValue == null)
						return true;
					return currentValue.toString().equals(m_defaultValue.toString());
				}
			}
		}
		return false;
	}

	/**
	 * Sorted values take precedence and all available values become the current set; otherwise one
	 * item built from the template carries the default, and with neither the set is left as it is.
	 * Both paths go through setValue(Object), so they clear the dirty flag and may fire a change
	 * event.
	 */
	private void setToDefault(Element elem)
	{
		if (m_sortedValues != null)
		{
			ArrayList al = new ArrayList(getAvailableValues());
			setValue(al);
		}else if (m_defaultValue != null)
		{
			Parameter p = createParamElement(m_elemType);
			p.load(null, elem);
			p.setValue((String) m_defaultValue);
			ArrayList al = new ArrayList();
			al.add(p);
			setValue(al);
		}
	}

	public void setToDefault()
	{
		setToDefault(m_Elem);
	}
	
	/**
	 * Writes the Preference node to the given DOM element
	 * 
	 * @param value_elem        the node to hold the parameter values
	 * @param bEncrypt          True forces encrypted value to be returned
	 * @param errors			if the caller wants the error to be returned back to it
	 * @throws DataManagerException
	 */
	public void write(Element value_elem, boolean bEncrypt, List errors) throws DataManagerException
	{
		// if there is a bad value, report it or throw an exception
		if( isBadValue() )
		{
			Object[] args = { getLabel(), getParent().getLabel() };
			// With an errors list the bad value is only reported and writing goes on; without one,
			// the save fails here.
			if( errors==null )
			{
				StringBuffer sMessage = new StringBuffer(CnfgResource.getMessage("Message.saveConfig.failed.notification")).append("\n").append(CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution",args));
				throw new DataManagerException(sMessage.toString());
			}
			String sMessage = CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution",args);
			errors.add(sMessage);
		}

		Element parent = value_elem.getParent();
		// The value element's parent is marked opaque, so value_elem must already have a parent.
		parent.addAttribute("opaque", "true");
		
		if( isElementParameter() )
		{
			Iterator iter = m_lCurrentValues.iterator();
			while (iter.hasNext())
			{			
				Parameter param = (Parameter) iter.next();
				// Each element parameter serializes itself with force-write on and
				// default-skipping off.
				param.serialize(value_elem, bEncrypt, errors, true, false);
			}				
		}
		else
		{
			String sValue = null;
			boolean bIsEncrypted=false;
			IEncryptingSession es = null;
			// The encrypting session is only fetched for encrypted arrays; otherwise es stays
			// null, and a null session falls back to writing the stored ciphertext.
			if( isEncrypted() )
			{
				DataManager.getInstance().initializeCAMFactoryFromDisk();
				es = DataManager.getInstance().getCryptoEncryptingSession(bEncrypt);
			}

			Iterator iter = m_lCurrentValues.iterator();
			while (iter.hasNext())
			{
				Parameter p = (Parameter) iter.next();
				// An item that already holds ciphertext is written as it is when encrypting, or
				// decrypted to UTF-8 text when writing plain output for an encrypted array.
				if( p.getEncryptedValue()!= null )
				{
					if(bEncrypt)
					{
						sValue = p.getEncryptedValue();
						bIsEncrypted=true;
					}
					else
					{
						if( isEncrypted() )
						{
							if( es != null )
							{
								try
								{
									// This decodes the item's own p.getEncryptedValue().
									byte[] decodedBuffer = es.decode(p.getEncryptedValue());
									byte[] utf8Buffer = es.decryptData(decodedBuffer);
									sValue = new String(utf8Buffer,"UTF-8");
								}
								catch (Throwable e)
								{
									// A failed decrypt marks the array bad and writes this
									// item's stored ciphertext as it is.
									CnfgLog.error(e);
									m_sBadValue = new String();
									Object[] args = { getLabel(), getParent().getLabel() };
									if( errors==null )
									{
										StringBuffer sMessage = new StringBuffer(CnfgResource.getMessage("Message.saveConfig.failed.notification")).append("\n").append(e.getLocalizedMessage()).append("\n").append(CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution",args));
										throw new DataManagerException(sMessage.toString());
									}
									String sMessage = e.getLocalizedMessage()+"\n"+CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution",args);
									errors.add(sMessage);
									sValue = p.getEncryptedValue();
									bIsEncrypted=true;
								}
							}
							else
							{
								sValue = p.getEncryptedValue();
								bIsEncrypted=true;
							}
						}
					}
				}
				else
				{
					// An item without ciphertext is written as plain text, with null written as an
					// empty string. It is encrypted only when that is asked for, the array is
					// enabled and encrypted, and a session exists.
					Object oValue = p.getValue();
					sValue = (oValue==null ? "" : oValue.toString());
					if(bEncrypt)
					{
						if(getDisabled() == false)
						{
							if( isEncrypted() && es != null )
							{
								try
								{
									byte[] utf8Buffer = sValue.getBytes("UTF-8");
									byte[] buffer = es.encryptData(utf8Buffer);
									sValue = es.encode(buffer);
								}
								catch( UnsupportedEncodingException e )
								{
									CnfgLog.error(e);
									if( errors==null )
										throw new DataManagerException(e.getLocalizedMessage());
									errors.add(e.getLocalizedMessage());
								}
								catch( CAMCryptoException e )
								{
									CnfgLog.error(e);
									if( errors==null )
										throw new DataManagerException(e.getLocalizedMessage());
									errors.add(e.getLocalizedMessage());
								}
								// Set the returned encrypted b64 value. This is now the encoded
								// (after encrypting the utf-8 byte array) value of the plain text.
								p.setEncryptedValue(sValue);
								bIsEncrypted=true;
							}
						}
					}
				}
				Element text_elem = value_elem.addElement("crn:item");
				if(text_elem==null)
					throw new DataManagerException(CnfgResource.getMessage("Message.errorOutOfMemory"));
				// Every item is tagged with the array's element type; order attributes are written
				// only for sorted arrays.
				text_elem.addAttribute("xsi:type", m_elemType);
				// set the order for ordered array
				Integer order = p.getOrder();
				if( isOrdered() && order != null)
				{
					text_elem.addAttribute("order", order.toString());
				}
				// Set the item's value
				Element text_value = text_elem.addText(sValue);
				if(text_value==null)
					throw new DataManagerException(CnfgResource.getMessage("Message.errorOutOfMemory"));
			}
			// One encrypted item marks the whole value element encrypted; setItemValue reads that
			// attribute back when loading.
			if( bIsEncrypted )
				value_elem.addAttribute("encrypted", "true");	
		}
	}
	
	/**
	 * Without an allowed-value map, any non-null value passes, repeats included. With one, the
	 * value must be a key unless values can be added, and it must not equal any current item's
	 * value. Example: keys {"a","b"}, no adding, current {"a"}: "b" passes, "a" fails as a repeat
	 * and "c" fails as unknown.
	 */
	public boolean isUnique(String sValue)
	{
		if (sValue == null)
			return false;

		boolean bRetVal = true;
		if( m_values!=null )
		{
			bRetVal = m_values.containsKey(sValue);
			if( bRetVal == false )
			{
				if (canAddValues() == false )
				{
					bRetVal = false;
				}
				else
					bRetVal = true;
			}
			if( bRetVal==true )
			{
				Iterator iter = m_lCurrentValues.iterator();
				while( iter.hasNext() )
				{
					Parameter p = (Parameter) iter.next();
					String s = (String) p.getValue();
					if( s==null )
						continue;
					if(s.compareTo(sValue) == 0)
						bRetVal = false;
				}
			}
		}
		return bRetVal;
	}

	/**
	 * Trimmed copy of the load element, used as the template for each new item.
	 */
	private Element m_Elem;
}
