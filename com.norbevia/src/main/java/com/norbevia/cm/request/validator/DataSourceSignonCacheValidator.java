package com.norbevia.cm.request.validator;

import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.properties.CMObjectClass;

import java.io.InputStream;
import java.util.List;

/**
 * Ties cached query results to data-source changes through one static timestamp. The updater sets
 * that timestamp to System.nanoTime whenever a notification's object class name contains
 * dataSource, and the calculator builds and compares validators from the timestamp and the query
 * paths. So every such notification changes the value from which later validators are built and
 * against which earlier ones are checked.
 */
public class DataSourceSignonCacheValidator implements ICacheValidator{

  /**
   * Shared by all instances and 0 until the first data-source notification; nanoTime values
   * compare only within one JVM run and are not wall-clock dates.
   */
  private static Long dataSourceTime = new Long(0);
  private ValidatorLookupCache cache;
  
  
  @Override
  public synchronized ICacheValidatorCalculator getCalculator(List<String> paths, String requestValidator,
      String unsupportedAction, ValidatorLookupCache cache){
    // Stored so the calculator's field initializer can read it; synchronization keeps the
    // assignment and the construction together.
    this.cache = cache;
    return new DataSourceSignonCalculator(paths, cache.get(requestValidator));
  }

  /* (non-Javadoc)
   * @see com.norbevia.cm.request.validator.ICacheValidator#getUpdater()
   */
  @Override
  public ICacheValidatorUpdater getUpdater(){
    return new DataSourceSignonUpdater();
  }
  
  public class DataSourceSignonUpdater implements ICacheValidatorUpdater{

    @Override
    public void objectUpdated(Notification notification){
      CMObjectClass cls = notification.getObjectClass();
      
      if(isSupportedCls(cls)){
        dataSourceTime = System.nanoTime();
      }
    
    }

    private boolean isSupportedCls(CMObjectClass cls) {
      String name = cls.getName();
      // Case-sensitive substring test on the class name, so any class whose name contains
      // dataSource counts.
      return name.contains("dataSource");
    }

    @Override
    public void objectsUpdated(List<Notification> notifications) {
      for (Notification notification : notifications) {
        objectUpdated(notification);
      }
    }

    
  }
  public class DataSourceSignonCalculator implements ICacheValidatorCalculator{

    private List<String> paths;
    private IValidator validator;
    private ValidatorLookupCache cache = DataSourceSignonCacheValidator.this.cache;

    /**
     * Constructor for the DataSourceSignonCalculator.
     * @param paths the globals being used in the request 
     * @param validator a validator cached based on an old dataSourceTime
     */
    public DataSourceSignonCalculator(List<String> paths, IValidator validator) {
      this.paths = paths;
      this.validator = validator;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.request.validator.ICacheValidatorCalculator#calculateNewValidator(java.io.InputStream)
     */
    @Override
    public String calculateNewValidator(InputStream response) {
      // Reads the timestamp as it is now, so a notification arriving after validatorMatches
      // changes the value used here.
      return cache.cacheNewValidator(cache.buildValidator(getModifiedDate(),paths));
    }

    @Override
    public boolean canCheck(){
      return true;
    }

    @Override
    public Long getModifiedDate() {
      return dataSourceTime;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.request.validator.ICacheValidatorCalculator#validatorMatches()
     */
    @Override
    public boolean validatorMatches() {
      return validator != null && validator.equals(cache.buildValidator(dataSourceTime,paths));
    }

    @Override
    public boolean canFetchModifiedDate() {
      return true;
    }

    @Override
    public boolean responseValidated() {
      // No response action is ever run by this calculator, so it always reports false.
      return false;
    }
  } 
}
