/*
 * Filters a StAX event stream as it is read, adding to the base class's string builder the text of
 * value elements that follow a searchPath start tag. Each event is returned unchanged, so the
 * caller still sees the whole document.
 */
package com.norbevia.cm.repositoryPluginFramework;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SearchPathArrayDelegate extends ArrayDelegate
{
  private static final String SEARCHPATH = "searchPath";

  /**
   * Set by a searchPath start tag and cleared when the active value element ends, so each
   * searchPath start enables capture of the next value element only.
   */
  private boolean inSearchPath = false;

  public SearchPathArrayDelegate(XMLStreamReader reader)
  {
    super(reader);
  }

  public int next()
    throws XMLStreamException
  {
    int event = super.next();
    switch (event)
    {
    case XMLStreamConstants.START_ELEMENT:
      String localName = getLocalName();
      if (localName.equals(SEARCHPATH))
      {
        this.inSearchPath = true;
      }
      else if (inSearchPath && isValue(localName))
      {
        setActive(true);
      }
      break;
    case XMLStreamConstants.END_ELEMENT:
      if (isActive() && isValue(getLocalName()))
      {
        deactivate();
        this.inSearchPath = false;
      }

      break;

    case XMLStreamConstants.CHARACTERS:
      if (isActive())
      {
        this.getStringBuilder().append(getText());
      }
      break;

    default:
      break;
    }
    return event;
  }
}
