package com.norbevia.cm.search.indexing;

import java.util.ArrayList;
import java.util.List;

public class FieldSchema {

    /**
     * Version string sent with the schema definition.
     */
    public static final String SCHEMA_VERSION = "1.20";
    /**
     * Joins several Handling or Analysis values into one string, for example "SEARCH|SUGGEST".
     */
    public static final String SEPARATOR = "|";

    // types of schema fields
    public static enum Type
    {
        STRING,
        MULTILINGUAL,
        ANCESTORS,
        DATE,
        TENANT,
        SECURITY_POLICY,
        STRING_ARRAY,
        CONTENT,
        SELF_URL
    }

    // The different handling schema fields can have
    public static enum Handling
    {
        NONE,
        SEARCH,
        SUGGEST,
        FACET
    }

    // The different analysis schema fields can have
    public static enum Analysis
    {
        STEMMING,
        SPECIALCHARACTERS
    }

    //It is possible to have more than one Handling values per field.
    private List<Handling> handling = new ArrayList<Handling>();
    //It is also possible to have zero or more Analysis values per field.
    private List<Analysis> analysis = null; // Created only by the constructor that takes analysis values.

    private final String name;
    private final boolean mandatorySchema;
    private final Type type;
    private final int boost;

    //two different constructors.  The following one covers the use case of having only one handling value and no analysis field.
    public FieldSchema(String fieldName, Type fieldType, Handling handlingType, boolean mandatoryRequired)
    {
        name = fieldName;
        type = fieldType;
        handling.add(handlingType);
        mandatorySchema = mandatoryRequired;
        // The single-handling constructor always uses a boost of 1 and leaves analysis null.
        boost = 1;
    }

    //The following constructor accepts more than one type of handlings and zero or more analysis that is used for this field.
    public FieldSchema(String fieldName, Type fieldType, Handling[] handlingValues, boolean mandatoryRequired, int boostValue, Analysis... analysisValues) {
        name = fieldName;
        type = fieldType;
        for(Handling value : handlingValues) {
            handling.add(value);
        }
        mandatorySchema = mandatoryRequired;
        // Always created here, so with no analysis values getAnalysis returns "" rather than null.
        analysis = new ArrayList<Analysis>();
        for(Analysis value: analysisValues) {
            analysis.add(value);
        }
        boost = boostValue;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type.toString();
    }

    /**
     * Joins values in insertion order with the separator and no trailing one. For example, SEARCH
     * and FACET give "SEARCH|FACET".
     */
    public String getHandling() {
        StringBuffer handlingValues = new StringBuffer();
        boolean firstValue = true;
        for(Handling value : handling) {
            if (firstValue) {
                firstValue = false;
            } else {
                handlingValues.append(SEPARATOR);
            }
            handlingValues.append(value.toString());
        }
        return handlingValues.toString();
    }

    /**
     * null only for fields built with the single-handling constructor. Callers must tell null
     * apart from "".
     */
    public String getAnalysis() {
        if (null == analysis) {
            return null;
        } else {
            StringBuffer analysisValues = new StringBuffer();
            boolean firstValue = true;
            for(Analysis value : analysis) {
                if (firstValue) {
                    firstValue = false;
                } else {
                    analysisValues.append(SEPARATOR);
                }
                analysisValues.append(value.toString());
            }
            return analysisValues.toString();
        }
    }

    public boolean mandatorySchemaRequired()
    {
        return mandatorySchema;
    }

    public String getBoost()
    {
        // The boost is returned as decimal text, for example 1 gives "1".
        return (new Integer(boost)).toString();
    }
}
