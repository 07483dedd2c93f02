package com.norbevia.cm.contentTasks.actions;

import com.norbevia.cm.contentTasks.cleanupTask.IContentObjectAction;
import com.norbevia.cm.server.CMException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * SequenceAction executes a sequence of IContentObjectAction actions. When an
 * action fails the execution of the entire sequence will be stopped.
 */
public class SequenceAction implements IContentObjectAction
{
    private final ArrayList<IContentObjectAction> actions;

    /**
     * Constructor.
     * 
     * @param actions
     *            ArrayList of IContentObjectAction.
     */
    public SequenceAction(ArrayList<IContentObjectAction> actions)
    {
        // The list is kept by reference, not copied, so later changes by the caller or through
        // getActions() alter the sequence.
        this.actions = actions;
    }

    /**
     * Returns a reference to the arraylist of actions in the sequence.
     * 
     * @return reference to the arraylist of IContentObjectAction.
     */
    public ArrayList<IContentObjectAction> getActions()
    {
        return actions;
    }

    @Override
    public void execute(String objectSearchPath) throws CMException
    {
        // Actions run in list order; an exception from one propagates at once and the remaining
        // actions are not run. An empty list does nothing.
        Iterator<IContentObjectAction> it = actions.iterator();

        while (it.hasNext())
        {
            IContentObjectAction action = it.next();
            action.execute(objectSearchPath);
        }
    }
}
