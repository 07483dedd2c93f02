package com.norbevia.cm.request.validator;

import com.norbevia.cm.request.validator.responseActions.ResponseValidator;
import com.norbevia.cm.server.CMExecutionContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a query whose paths fall under more than one validator class: the factory adds one
 * inner validator per group of paths, and getCalculator builds a calculator that owns one inner
 * calculator per group. The combined modified date is the latest of the inner dates, and a
 * validator built from it and all paths is compared with the one cached under the request's
 * validator key. The composite only serves queries, and getUpdater always throws.
 */
public class CompositeCacheValidator implements ICacheValidator{

  /**
   * Null until the first addValidator call; with none added, calculators get no inner calculators.
   */
  private List<ValidatorContainer> validators ;
  private ValidatorLookupCache cache;
  
  public CompositeCacheValidator() {
  }

  @Override
  public synchronized ICacheValidatorCalculator getCalculator(List<String> paths, String requestValidator,
      String unsupportedAction, ValidatorLookupCache cache){
    // The cache is stored on the instance and read by the new calculator's field initializer, so
    // synchronization keeps the assignment and the construction together.
    this.cache = cache;
    return new CompositeCacheValidatorCalculator(validators, requestValidator, unsupportedAction, paths);
  }

  /* (non-Javadoc)
   * @see com.norbevia.cm.request.validator.ICacheValidator#getUpdater()
   */
  @Override
  public ICacheValidatorUpdater getUpdater(){
    //This method should never be called but is in the interface
    throw new IllegalStateException("The composite validator should never be called for updates");
  }

  public void addValidator(ICacheValidator innerVal, List<String> innerPaths) {
    if(validators == null){
      validators = new ArrayList<ValidatorContainer>();
    }
    validators.add(new ValidatorContainer(innerVal, innerPaths));    
  }

  private class ValidatorContainer{
    private ICacheValidator validator;
    private List<String> paths;
    public ValidatorContainer(ICacheValidator validator,List<String> paths){
      this.validator = validator;
      this.paths = paths;
    }

  }
  
  public class CompositeCacheValidatorCalculator implements ICacheValidatorCalculator{
  
    private List<ICacheValidatorCalculator> calculators = new ArrayList<ICacheValidatorCalculator>();
    /**
     * Field initializers run before the constructor body, so cache is already set when the
     * constructor looks up the request validator.
     */
    private ValidatorLookupCache cache = CompositeCacheValidator.this.cache;
    private List<String> paths;
    private IValidator validator;
    private String responseAction;
    private ResponseValidator postAction;
    
    public CompositeCacheValidatorCalculator(List<ValidatorContainer> validators,String requestValidator,
        String unsupportedAction, List<String> paths) {
      this.paths = paths;
      // Looks up the validator issued earlier for the key sent with the request; when this is
      // null, validatorMatches returns false.
      this.validator = cache.get(requestValidator);
      this.responseAction = unsupportedAction;
      //Create all the calculators for the composites
      if(validators!=null){
        for (ValidatorContainer container : validators) {
          ICacheValidator validator = container.validator;
            calculators.add(validator.getCalculator(container.paths,requestValidator, unsupportedAction, cache));
          
        }
      }
      
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.request.validator.ICacheValidatorCalculator#calculateNewValidator(java.io.InputStream)
     */
    @Override
    public String calculateNewValidator(InputStream response) {

      Long modifiedDate = getModifiedDate();
      IValidator newValidator = null;
      // Without a combined date, the named response action builds the new validator from the
      // response and the current passport ID; postAction is kept so responseValidated can report
      // on it.
      if(modifiedDate == null){

        postAction = new CacheValidatorFactory().getResponseAction(responseAction);
        return postAction.getNewValidator(CMExecutionContext.get().getAccManPassportID(), cache, validator,
            response);
      }
      
      newValidator = cache.buildValidator(modifiedDate,paths);
      return cache.cacheNewValidator(newValidator);
    }
    
    @Override
    public Long getModifiedDate(){
      // Example: inner dates 120 and 340 give 340; if any inner calculator cannot fetch a date the
      // result is null, and with no inner calculators it is 0.
      Long mostRecent = new Long(0);
      for (ICacheValidatorCalculator calculator : calculators) {
        if(!calculator.canFetchModifiedDate()){
          //One of the sub paths was not able to fetch the modified date
          //this means that we cannot fetch the modified date
          return null;
        }
        Long modTime = calculator.getModifiedDate();
        if(modTime > mostRecent){
          mostRecent = modTime;
        }   
      }
      return mostRecent;
    }


    @Override
    public boolean canFetchModifiedDate() {
      // Reports false even though getModifiedDate can return a combined date.
      return false;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.request.validator.ICacheValidatorCalculator#validatorMatches()
     */
    @Override
    public boolean validatorMatches() {
      Long mostRecent = new Long(0);
      for (ICacheValidatorCalculator calculator : calculators) {
        // Uses canCheck rather than canFetchModifiedDate: one inner calculator that cannot check
        // makes the whole query unmatched, so it runs.
        if(calculator.canCheck()){
          Long modTime = calculator.getModifiedDate();
          if(modTime > mostRecent){
            mostRecent = modTime;
          }  
        }else{
          return false;
        }        
      }
      
      // Matches only when a validator rebuilt from the latest inner date and all the paths equals
      // the one cached for the request key.
      return this.validator != null && validator.equals(cache.buildValidator(mostRecent,paths));
    }

    @Override
    public boolean canCheck() {
      //We dont have a way to check without all of the dateGetters saying the same thing
      return false;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.request.validator.ICacheValidatorCalculator#responseValidated()
     */
    @Override
    public boolean responseValidated() {
      // False until calculateNewValidator has gone through a response action.
      return postAction != null && postAction.validated();
    }  
  }
  
}
