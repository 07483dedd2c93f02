package com.norbevia.cm.request.validator;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.request.validator.responseActions.NoResponseValidation;
import com.norbevia.cm.request.validator.responseActions.ResponseValidator;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Chooses and builds cache validators from the descriptor /WEB-INF/cm/Validator.xml, parsed on
 * first use into three static tables: ordered path-pattern matchers, a map from object class name
 * to validator class, and a list of default class names. For a query, getValidatorCalculator first
 * asks VersionBasedValidator and otherwise groups the query's paths by matching validator class,
 * returning one validator's calculator or a composite's, wrapped in a counting proxy unless asked
 * not to. For a change notification, getValidatorUpdater picks the validator mapped to the
 * notification's object class. Response actions are resolved by name to classes in the
 * responseActions package and cached.
 */
public class CacheValidatorFactory {

  private static final String FILE_NAME = "/WEB-INF/cm/Validator.xml";
  private static boolean initialized = false;
  /**
   * Filled from updateClasses entries; an object class listed under several validators ends up
   * mapped to the last one parsed, since each put replaces the earlier value.
   */
  private static Map<String, Class<? extends ICacheValidator>> objectClassMap = new ConcurrentHashMap<String, Class<? extends ICacheValidator>>();
  /**
   * Kept in descriptor order, so when several patterns match a path the earliest validator entry
   * decides its class.
   */
  private static List<PathMatcher> matchers = new ArrayList<PathMatcher>();
  private static List<String> defaultClasses = new ArrayList<String>();
  /**
   * Shared by all factories and handed to every calculator; reset_test does not replace it.
   */
  private static ValidatorLookupCache lookupCache = new ValidatorLookupCache(AdvancedSettings.VALIDATORCACHESIZE);
  private CMResourceLoader loader = CMResourceUtils.getResourceLoader();

  private static Map<String, Class<? extends ResponseValidator>> responseActions = new ConcurrentHashMap<String, Class<? extends ResponseValidator>>();

  public ICacheValidatorCalculator getValidatorCalculator(List<String> paths, String validator, String responseAction) {
    return getValidatorCalculator(paths, validator, responseAction, true);
  }

  public ICacheValidatorCalculator getValidatorCalculator(List<String> paths, String validator, String responseAction,
      boolean includeCounterProxy) {
    lazyInitialize();
    ICacheValidatorCalculator calculator = null;

    // Only when VersionBasedValidator returns null does path matching choose the validator.
    calculator = VersionBasedValidator.instance.getCalculator(paths, validator, responseAction, lookupCache);
    if (calculator == null) {
      ICacheValidator matchedValidator = getMatchedValidator(paths);
      calculator = matchedValidator.getCalculator(paths, validator, responseAction, lookupCache);
    }
    // Callers passing false get the bare calculator, and no counters are updated for its calls.
    if(includeCounterProxy){
      return new CacheValidatorCounters(calculator);
    }else{
      return calculator;
    }
    
  }

  public ICacheValidatorUpdater getValidatorUpdater(Notification notification) {
    lazyInitialize();
    String cls = notification.getObjectClass().getName();

    ICacheValidator val = getValidator(cls);

    return val.getUpdater();
  }

  /**
   * An object class missing from objectClassMap gets a new DefaultCacheValidator, so a
   * notification for any unmapped class still reaches an updater.
   */
  private ICacheValidator getValidator(String cls) {
    Class<? extends ICacheValidator> clazz = getValidatorClassFromObjectClass(cls);

    //if there are no classes listed this means that everything should clear the cache
    if (clazz == null) {
      return new DefaultCacheValidator();
    }

    return buildValidator(clazz);
  }

  private Class<? extends ICacheValidator> getValidatorClassFromObjectClass(String cls) {
    return objectClassMap.get(cls);
  }

  private ICacheValidator getMatchedValidator(List<String> paths) {
    HashMap<Class<? extends ICacheValidator>, List<String>> classMap = getClassMap(paths);

    ICacheValidator val = null;
    // Several groups need a composite holding one inner validator per group with that group's
    // paths. Example: paths a, b, c where a and c match validator X and b matches no pattern give
    // {X:[a,c], DefaultCacheValidator:[b]}, size 2, so a composite with two inner validators is
    // returned; a single group builds its validator directly.
    if (classMap.size() > 1) {
      val = new CompositeCacheValidator();
      addValidatorToComposite(classMap, (CompositeCacheValidator) val);
    }
    else {
      Iterator<Class<? extends ICacheValidator>> iter = classMap.keySet().iterator();
      Class<? extends ICacheValidator> clazz = iter.next();
      val = buildValidator(clazz);
    }

    return val;
  }

  private void addValidatorToComposite(HashMap<Class<? extends ICacheValidator>, List<String>> classMap,
      CompositeCacheValidator val) {
    Iterator<Class<? extends ICacheValidator>> iter = classMap.keySet().iterator();
    while (iter.hasNext()) {
      Class<? extends ICacheValidator> clazz = iter.next();
      List<String> innerPaths = classMap.get(clazz);
      ICacheValidator innerVal = buildValidator(clazz);
      val.addValidator(innerVal, innerPaths);
    }
  }

  private ICacheValidator buildValidator(Class<? extends ICacheValidator> clazz) {
    try {
      // Validator classes need an accessible no-argument constructor; if instantiation fails the
      // exception is logged and null is returned to the caller.
      return clazz.newInstance();
    }
    catch (InstantiationException e) {
      CMIndications.logException(e);
    }
    catch (IllegalAccessException e) {
      CMIndications.logException(e);
    }
    return null;
  }

  private HashMap<Class<? extends ICacheValidator>, List<String>> getClassMap(List<String> paths) {
    // A HashMap keyed by validator class, so the composite receives its groups in hash order
    // rather than path order.
    HashMap<Class<? extends ICacheValidator>, List<String>> classMap = new HashMap<Class<? extends ICacheValidator>, List<String>>();
    Class<? extends ICacheValidator> clazz = null;

    for (String path : paths) {
      clazz = getClassFromPathMatcher(path);
      if (classMap.containsKey(clazz)) {
        classMap.get(clazz).add(path);
      }
      else {
        List<String> list = new ArrayList<String>();
        list.add(path);
        classMap.put(clazz, list);
      }
    }
    return classMap;
  }

  private Class<? extends ICacheValidator> getClassFromPathMatcher(String path) {
    for (PathMatcher matcher : matchers) {
      // find succeeds when the pattern occurs anywhere in the path, not only when it spans the
      // whole path; a path no pattern matches falls back to DefaultCacheValidator.
      if (matcher.regexMatcher(path)) {
        return matcher.getValidatorClass();
      }
    }
    return DefaultCacheValidator.class;
  }

  /**
   * The first call parses the descriptor and sets the static flag, so later calls skip parsing
   * until reset_test clears it.
   */
  private synchronized void lazyInitialize() {
    if (!initialized) {
      initialize();
      initialized = true;
    }
  }

  private void initialize() {
    parseValidatorDescriptor(loader);
  }

  @SuppressWarnings("unchecked")
  private void parseValidatorDescriptor(CMResourceLoader _loader) {

    InputStream descriptorStream = getResourceStream(_loader);

    Element rootElement = getRootElement(descriptorStream);

    // A missing validators or defaultClasses element leaves the matching tables empty instead of
    // failing the parse.
    Element validators = rootElement.element("validators");
    parseValidators(validators);
    parseDefaultClasses(rootElement);
  }

  @SuppressWarnings("unchecked")
  private void parseDefaultClasses(Element rootElement) {
    Element defaultClassesEl = rootElement.element("defaultClasses");
    if (defaultClassesEl != null) {
      List<Element> objectClasses = defaultClassesEl.elements("objectClass");
      for (Element objectClass : objectClasses) {
        String className = objectClass.getStringValue();
        defaultClasses.add(className);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void parseValidators(Element validators) {

    if (validators != null) {
      List<Element> validatorList = validators.elements("validator");
      for (Element validator : validatorList) {
        parseValidator(validator);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void parseValidator(Element validator) {
    Element updateClasses = validator.element("updateClasses");
    List<String> objectClasses = getUpdateClasses(updateClasses);

    // searchPathMatcher is compiled as a regular expression; the class element is loaded here, and
    // an unknown class name stops parsing with a bad-config error naming the descriptor.
    String searchPathMatcher = validator.elementText("searchPathMatcher");

    String validatorClass = validator.elementText("class");
    Class<? extends ICacheValidator> clazz = getValidatorClass(validatorClass);

    // Each validator entry adds one matcher and maps every listed update class to the same
    // validator class, linking query paths and change notifications to one implementation.
    matchers.add(new PathMatcher(searchPathMatcher, clazz));

    for (String objectClass : objectClasses) {
      objectClassMap.put(objectClass, clazz);
    }
  }

  @SuppressWarnings("unchecked")
  private Class<? extends ICacheValidator> getValidatorClass(String validatorClass) {
    try {
      return (Class<? extends ICacheValidator>) Class.forName(validatorClass);
    }
    catch (ClassNotFoundException e) {
      throw new CMRuntimeException(new CMException(e, "cmBadConfigFile", new CMException.Parm[] { new CMException.Parm(
          "File", FILE_NAME) }));
    }
  }

  @SuppressWarnings("unchecked")
  private List<String> getUpdateClasses(Element updateClasses) {
    List<Element> classes = updateClasses.elements("objectClass");
    List<String> objectClasses = new ArrayList<String>();
    for (Element objectClass : classes) {
      objectClasses.add(objectClass.getStringValue());
    }
    return objectClasses;
  }

  private Element getRootElement(InputStream descriptorStream) {

    Element rootElement = null;
    try {
      SAXReader reader = new SAXReader();
      // External entities are not resolved
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document descDoc = reader.read(descriptorStream);

      // The stream is closed only after a successful read; any failure in parsing is rethrown as a
      // bad-config error naming the descriptor file.
      descriptorStream.close();

      rootElement = descDoc.getRootElement();
      return rootElement;
    }
    catch (Exception ex) {
      throw new CMRuntimeException(new CMException(ex, "cmBadConfigFile", new CMException.Parm[] { new CMException.Parm(
          "File", FILE_NAME) }));
    }
  }

  private InputStream getResourceStream(CMResourceLoader _loader) {
    InputStream descriptorStream = _loader.getResourceInputStream(FILE_NAME);
    // A missing descriptor is a configuration error raised on the first use of the factory.
    if (descriptorStream == null) {
      throw new CMRuntimeException(new CMException("cmNoConfigFile", new CMException.Parm("File", FILE_NAME)));
    }
    return descriptorStream;
  }

  private class PathMatcher {
    private Class<? extends ICacheValidator> valClass;
    private Pattern pattern;

    public PathMatcher(String strPattern, Class<? extends ICacheValidator> class1) {
      //Patterns are defined to be case insensitive
      this.pattern = Pattern.compile(strPattern, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
      this.valClass = class1;
    }

    public boolean regexMatcher(String path) {
      Matcher m = pattern.matcher(path);
      return m.find();
    }

    public Class<? extends ICacheValidator> getValidatorClass() {
      return this.valClass;
    }
  }

  protected void setResourceLoader_test(CMResourceLoader loader2) {
    this.loader = loader2;
  }

  /**
   * JUNIT ONLY
   */
  protected void reset_test() {
    // Clears the parsed tables so the next call reparses the descriptor; the lookup cache and the
    // response-action map are left as they are.
    initialized = false;
    defaultClasses = new ArrayList<String>();
    objectClassMap = new ConcurrentHashMap<String, Class<? extends ICacheValidator>>();
    matchers = new ArrayList<PathMatcher>();
  }

  public boolean isDefaultSupportedClass(String name) {
    lazyInitialize();
    return defaultClasses.contains(name);
  }

  public ResponseValidator getResponseAction(String responseAction) {
    // A null action name means no response validation.
    if (responseAction == null) {
      return new NoResponseValidation();
    }

    // A cached name skips class loading; otherwise the class is loaded and stored while holding
    // the map's lock. Each call returns a new instance of the class.
    if (responseActions.containsKey(responseAction)) {
      return getLoadedResponseAction(responseAction);
    }

    synchronized (responseActions) {
      loadNewResponseAction(responseAction);
    }
    return getLoadedResponseAction(responseAction);
  }

  private ResponseValidator getLoadedResponseAction(String responseAction) {
    Class<? extends ResponseValidator> actionClass = responseActions.get(responseAction);
    if (actionClass != null) {
      try {
        return actionClass.newInstance();
      }
      catch (IllegalAccessException e) {
        throw new CMRuntimeException(e);
      }
      catch (InstantiationException e) {
        throw new CMRuntimeException(e);
      }
    }
    return null;
  }

  private void loadNewResponseAction(String responseAction) {
    Class<? extends ResponseValidator> clazz = getResponseActionClass(responseAction);
    responseActions.put(responseAction, clazz);
  }

  private Class<? extends ResponseValidator> getResponseActionClass(String responseAction) {
    // The name is resolved only inside the responseActions package, e.g. "Foo" loads
    // com.norbevia.cm.request.validator.responseActions.Foo.
    String fullClass = "com.norbevia.cm.request.validator.responseActions." + responseAction;
    try {
      return (Class<? extends ResponseValidator>) Class.forName(fullClass);
    }
    catch (ClassNotFoundException e) {
      // An unknown action name reaches the caller of getResponseAction as a runtime exception.
      throw new CMRuntimeException(e);
    }
  }

}
