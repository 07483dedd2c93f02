package com.norbevia.cm.cmtop.core.data.triggers.actions;

import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerException;

/**
 * An action a trigger fires; run does the work and getDescriptor names it in English for display.
 */
public interface CMTopTriggerAction
{
  /**
   * this method should run the action.
   */
  public void run() throws CMTopTriggerException;
  
  /**
   * get an English description of what this is.
   * @return an English description of what this is.
   */
  public String getDescriptor();
}
