/*
 * Runs a custom function whose steps answer repository-rules queries: run turns the XML step list
 * into step objects through getCustomFunctionStep and executes them, writing to the output stream.
 * Two step names get dedicated steps that share this instance's RepositoryRulesTempCache, and any
 * other name becomes a step that does nothing. Request definitions are loaded by initialize, which
 * hands each named request's content to the matching step class's static initialize method.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.contentTasks.cleanupTask.RepositoryRulesTempCache;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.iRequestHandler;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public class customRepositoryRulesQuery extends CustomFunctionPlugin {

  private static boolean initialized = false;
  private static Object lock_ = new Object();
  private static final String REPOSITORYRULES_QUERY = "repositoryRulesQuery";
  private static final String REPOSITORYRULESSIGNON_QUERY = "repositoryRulesSignonQuery";
  /**
   * One cache per instance, passed to both dedicated step types this instance builds, so the
   * signon and query steps of one run work against the same cache object.
   */
  private RepositoryRulesTempCache repositoryRulesCache = new RepositoryRulesTempCache();

  public customRepositoryRulesQuery(iRequestHandler rh) {
  }

  public customRepositoryRulesQuery(CMResourceLoader loader) {
    super(loader);
  }

  @Override
  public void run(List<XMLElement> functionSteps, OutputStream os) throws CMException, SAXException {

    List<ICustomFunctionStep> steps = buildFunctionSteps(functionSteps);
    try {
      runSteps(steps, os);
    }
    catch (IOException e) {
      // run declares only CMException and SAXException, so an IOException from the steps is
      // wrapped in the runtime exception.
      throw new CMRuntimeException(e);
    }
  }

  @Override
  protected ICustomFunctionStep getCustomFunctionStep(String name, String id, XMLElement stepSpecification)
      throws CMException {
    if (name.equals(REPOSITORYRULESSIGNON_QUERY)) {
      return new RepositoryRulesSignonFunctionStep(name, id, this, stepSpecification, repositoryRulesCache);
    } else if (name.equals(REPOSITORYRULES_QUERY)) {
      return new RepositoryRulesQueryFunctionStep(name, id, this, stepSpecification, repositoryRulesCache);
    }
    return new NoActionFunctionStep(name, id, this);
  }

  @Override
  protected void initializeStep(String requestName, Element requestContent) {
    try {
      InputStream is = getInputStreamFromRequest(requestContent);
      // A request whose name matches neither constant still has its stream opened, but nothing
      // reads it.
      if (requestName.equals(REPOSITORYRULESSIGNON_QUERY)) {
        RepositoryRulesSignonFunctionStep.initialize(is);
      } else if (requestName.equals(REPOSITORYRULES_QUERY)) {
        RepositoryRulesQueryFunctionStep.initialize(is);
      }
    }
    catch (CMException e) {
      throw new CMRuntimeException(e);
    }
    catch (SAXException e) {
      throw new CMRuntimeException(e);
    }
    catch (IOException e) {
      throw new CMRuntimeException(e);
    }
  }

  @Override
  protected void initialize() {
    // The flag and the lock are static, so loadRequests runs once for all instances; reset clears
    // the flag so the next initialize loads the requests again.
    synchronized (lock_) {
      if (!initialized) {
        loadRequests();
        initialized = true;
      }
    } // sychronized

  }

  public static void reset() {
    initialized = false;
  }
}
