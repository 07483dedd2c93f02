package com.norbevia.cm.rest;

import java.util.ArrayList;

/*
 * This class represents a returned row from CMStoreQueryResults
 */
public class ResultRow extends ArrayList<ResultProperty> {

}
