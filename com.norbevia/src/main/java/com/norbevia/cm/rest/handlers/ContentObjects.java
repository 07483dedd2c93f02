/*
 * Answers whether content objects exist in the store cache, with a bare status and no body. Store
 * ids come from the request path or an ids parameter and are parsed into InternalStoreId values.
 * The cache then checks them together. The reply is 204 when that check passes and 404 otherwise.
 * It is 400 for a malformed URL, missing ids or any id that fails to parse.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.rest.Access;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMStringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Access("TRUSTED")
public class ContentObjects extends AbstractHandler {

     @Override
     public void handleRequest(HttpServletRequest request, HttpServletResponse response)
          throws IOException, CMException, HTTPException {

          InternalStoreId[] ids = convertStoreIds(getIds(request));
           CMCache cache = CMExecutionContext.get().getStore().getCache();
           // All ids go to the cache in one call, so a single boolean decides the status for the
           // whole set.
           response.setStatus(cache.assertContentObjects(ids) ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_NOT_FOUND);
     }

     private static List<String> getIds(HttpServletRequest request) throws HTTPException {

          // The first path segment is skipped and a second segment is a single id: "/x/i42" yields
          // ["i42"], while "/x/i42/y" is rejected with 400.
          StringTokenizer st = new StringTokenizer(request.getPathInfo(), "/");
          st.nextToken();

          String id = null;
          if (st.hasMoreTokens()) {
               id = st.nextToken();
               if (st.hasMoreTokens())
                    throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "Invalid URL");
          }

          // An id in the path wins; the ids parameter is read only when the path carries none.
          if (id != null)
               return Collections.singletonList(id);

          String idsParam = request.getParameter("ids");
          if (idsParam != null)
               return CMStringUtils.split(idsParam, ',');

          throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "required parameters are missing");
     }

     private static InternalStoreId[] convertStoreIds(List<String> ids) throws HTTPException {

          InternalStoreId[] result = new InternalStoreId[ids.size()];
          int i = 0;
          // One unparseable id fails the whole request, so the cache never sees a partial list.
          for (String idText : ids) {
               InternalStoreId id = InternalStoreId.fromString(idText);
               if (id == null)
                    throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "invalid id:" + idText);
               result[i++] = id;
          }

          return result;
     }
}
