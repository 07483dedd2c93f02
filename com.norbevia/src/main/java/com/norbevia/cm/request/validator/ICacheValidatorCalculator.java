package com.norbevia.cm.request.validator;

import java.io.InputStream;

public interface ICacheValidatorCalculator {
	/**
	 * Returns false whenever canCheck is false.
	 */
	boolean validatorMatches(); // Checks if the calculated validator matches the incoming one
	boolean canCheck(); // whether the calculator found something to work with
	String calculateNewValidator(InputStream response); // make a new validator string
	Long getModifiedDate(); // Get the most recent modified time of all storeIDs for the paths
	boolean canFetchModifiedDate(); // tests if a modified date can possibly be calculated
	boolean responseValidated(); // whether the response action validated the response
}
