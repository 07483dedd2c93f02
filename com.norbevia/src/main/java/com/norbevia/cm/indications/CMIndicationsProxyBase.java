/*
 * Holds the delegate that the proxy handlers forward to and builds the context string passed to
 * perf counters. getContext wraps the method name and any String or Integer arguments in an
 * element named after the object. Arguments of other types are skipped, but they still take up
 * their index position.
 */
package com.norbevia.cm.indications;

import java.lang.reflect.Method;

public class CMIndicationsProxyBase
{

    protected Object delegate = null;

    public CMIndicationsProxyBase(Object o)
    {
        delegate = o;
    }

    /**
     * For object "AAA", method Search and args {"x", 5, null}, the result is
     * <AAA><Method>Search</Method><Parm index="0" type="String"><![CDATA[x]]></Parm><Parm
     * index="1" type="Integer"><![CDATA[5]]></Parm></AAA>, and the null at index 2 adds nothing.
     */
    protected String getContext(String sObjectName, Method meth, Object[] args)
    {
        String sRet = null;

        StringBuffer sb = new StringBuffer(100);
        sb.append("<");
        sb.append(sObjectName);
        sb.append(">");
        sb.append("<Method>");
        sb.append(meth.getName());
        sb.append("</Method>");

        appendStringArgs(sb, args);

        sb.append("</");
        sb.append(sObjectName);
        sb.append(">");

        sRet = sb.toString();

        return sRet;
    }

    protected void appendStringArgs(StringBuffer sb, Object[] args)
    {
        // A reflective proxy passes null args for a no-argument method, which here adds no Parm
        // elements.
        if (args != null)
        {
            for (int i = 0; i < args.length; i++)
            {
                Object obj = args[i];
                if (obj instanceof String)
                {
                    String sObj = (String) obj;
                    appendParmToSB(sb, i, "String", sObj);
                }
                else if (obj instanceof Integer)
                {
                    Integer nObj = (Integer) obj;
                    String sValue = Integer.toString(nObj.intValue());
                    appendParmToSB(sb, i, "Integer", sValue);
                }
            }
        }
    }

    private void appendParmToSB(StringBuffer sb, int nIdx, String sType, String sValue)
    {
        sb.append("<Parm index=\"");
        sb.append(nIdx);
        sb.append("\" type=\"");
        sb.append(sType);
        sb.append("\"><![CDATA[");
        sb.append(sValue);
        sb.append("]]></Parm>");
    }

}
