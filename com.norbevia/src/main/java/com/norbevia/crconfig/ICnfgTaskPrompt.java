package com.norbevia.crconfig;

/**
 * A question a task needs answered before it runs (see ICnfgTask.getPrompts).
 */
public interface ICnfgTaskPrompt
{
}
