/*
 * Runs one query over objects of the OUTPUT class joined to their CMDATA rows, and streams each
 * row's id, data size and a derived flag to a listener, one callback per row. buildSql and
 * bindTenantFilter both consult filterByTenant, so the number of IN placeholders appended always
 * matches the number of tenant ids bound. With a null or empty tenant array no tenant clause is
 * added, and every such object is reported.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreDMLDef;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.SqlBuilder;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OutputDataPropSizer
{
    /**
     * Tenant ids to restrict the query to; null or empty means no restriction.
     */
    private int[] forTenantsIds;

    public interface OutputDataPropSizerListener
    {
        public void sized(int cmid, long size, boolean isEos);
    }

    public OutputDataPropSizer(int[] forTenantsIds)
    {
        this.forTenantsIds = forTenantsIds;
    }

    public void execute(CMDbConnection connection, OutputDataPropSizerListener listener) throws CMException
    {
        SqlBuilder builder = new SqlBuilder(connection.getSqlGenerator());
        buildSql(builder);

        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement(builder.toString());
            bindTenantFilter(statement);
            ResultSet result = statement.executeQuery();

            while (result.next())
            {
                int cmid = result.getInt(1);
                long size = result.getLong(2);
                // The third column is the CASE result, which is 1 when DATASIZE is nonzero and
                // DATAPROP is null, so that case maps to true and any other value maps to false.
                boolean isEos = result.getInt(3) == 1;

                listener.sized(cmid, size, isEos);
            }

        }
        catch (SQLException e)
        {
            throw new CMException(e);
        }
        finally
        {
            // Runs whether the loop finishes or a SQLException is wrapped into a CMException.
            CMDbStoreUtil.safeCloseStatement(statement);

        }

    }

    private void bindTenantFilter(PreparedStatement statement) throws SQLException
    {
        if (filterByTenant())
        {
            // Ids are bound from parameter 1 in array order; for example {3, 7} fills the two
            // placeholders added by buildSql with 3 and 7.
            CMDbStoreDMLDef.bindInts(1, statement, forTenantsIds, 0, forTenantsIds.length);
        }
    }

    private void buildSql(SqlBuilder sql)
    {
        sql.select();

        sql.aliasedColumn("objs", "CMID").separator().aliasedColumn("data", "DATASIZE").separator();
        sql.caseWhen().aliasedColumn("data", "DATASIZE").notEquals().append("0").and().lobIsNull("data", "DATAPROP").caseEndAsBoolean();

        sql.from().aliasedTable("objs", "CMOBJECTS").innerJoin().aliasedTable("data", "CMDATA").onJoinConditionEquals("objs", "CMID", "data", "CMID");
        sql.where().aliasedColumn("objs", "CLASSID").equalsValue(CMObjectClass.OUTPUT.getID());

        if (filterByTenant())
        {
            sql.and().aliasedColumn("objs", "TENANTID");
            CMDbStoreDMLDef.appendInBindVariables(sql.getSqlGenerator(), sql.getBuffer(), forTenantsIds.length);
        }
    }

    protected boolean filterByTenant()
    {
        return forTenantsIds != null && forTenantsIds.length > 0;
    }

}
