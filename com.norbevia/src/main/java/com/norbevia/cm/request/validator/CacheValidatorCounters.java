package com.norbevia.cm.request.validator;

import com.norbevia.perfMonitor.PerfCounter;
import com.norbevia.perfMonitor.PerfMonitor;

import java.io.InputStream;

/**
 * Wraps another cache-validator calculator and updates performance counters around its results,
 * returning those results unchanged. calculateNewValidator counts whether the query contained
 * supported classes, and validatorMatches counts whether the check let the query be skipped; the
 * other methods pass straight to the wrapped calculator. The four counters are static, so every
 * wrapper in the JVM adds to the same totals.
 */
public class CacheValidatorCounters implements ICacheValidatorCalculator{

  private ICacheValidatorCalculator calculator;

  private static final PerfCounter PERF_COUNTER_PREQUERY_HITS = PerfMonitor.getCounter(
      "com.norbevia.cm.request.cacheValidator.preQueryHits",
      "The number of times that the validator prevented running the query",
      6);

  private static final PerfCounter PERF_COUNTER_PREQUERY_MISSES = PerfMonitor.getCounter(
      "com.norbevia.cm.request.cacheValidator.preQueryMisses",
      "The number of times that the validator did not prevent running the query",
      6);

  private static final PerfCounter PERF_COUNTER_SUPPORTED_HITS = PerfMonitor.getCounter(
      "com.norbevia.cm.request.cacheValidator.supportedHits",
      "The number of cache validator queries that contained supported classes",
      6);
  
  private static final PerfCounter PERF_COUNTER_SUPPORTED_MISSES = PerfMonitor.getCounter(
      "com.norbevia.cm.request.cacheValidator.supportedMisses",
      "The number of cache validator queries that did not contain at least one supported class",
      6);

  
  public CacheValidatorCounters(ICacheValidatorCalculator calculator) {
    this.calculator = calculator;
  }
  
  @Override
  public String calculateNewValidator(InputStream response) {
    String newVal = calculator.calculateNewValidator(response);
    
    // The wrapped calculator signals an unsupported query with the literal string NOT_SUPPORTED;
    // any other returned value counts as a supported hit.
    if (newVal.equals("NOT_SUPPORTED")){
      //This is not a supported Query
      PERF_COUNTER_SUPPORTED_MISSES.incr();
    }else{
      PERF_COUNTER_SUPPORTED_HITS.incr();
    }
    
    return newVal;
  }
  
  @Override
  public boolean validatorMatches() {
    // A match adds to both the pre-query hit and the supported hit counters; a non-match adds only
    // to pre-query misses, and the query that then runs is counted as supported or not in
    // calculateNewValidator.
    if (calculator.validatorMatches()){
      PERF_COUNTER_PREQUERY_HITS.incr();
      PERF_COUNTER_SUPPORTED_HITS.incr();
      return true;
    }
      
    PERF_COUNTER_PREQUERY_MISSES.incr();
    return false;
  }

  @Override
  public boolean canCheck() {
    return calculator.canCheck();
  }

  @Override
  public boolean canFetchModifiedDate() {
    return calculator.canFetchModifiedDate();
  }
  
  @Override
  public Long getModifiedDate() {
    return calculator.getModifiedDate();
  }

  /**
   * JUnit
   */
  PerfCounter getValidatorHits_test(){
    return PERF_COUNTER_PREQUERY_HITS;
  }
  
  /**
   * JUnit
   */
  PerfCounter getValidatorMisses_test(){
    return PERF_COUNTER_PREQUERY_MISSES;
  }
  
  /**
   * JUnit
   */
  PerfCounter getValidatorSupported_test(){
    return PERF_COUNTER_SUPPORTED_HITS;
  }
  
  /**
   * JUnit
   */
  PerfCounter getValidatorNotSupported_test(){
    return PERF_COUNTER_SUPPORTED_MISSES;
  }

  @Override
  public boolean responseValidated() {
    return calculator.responseValidated();
  }

}
