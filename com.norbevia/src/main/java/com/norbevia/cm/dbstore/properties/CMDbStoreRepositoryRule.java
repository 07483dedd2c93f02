package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRepositoryRule;

/**
 * Associates an object class with a data source name.
 */
public class CMDbStoreRepositoryRule implements CMRepositoryRule {
    
    
    
    /**
     * Binds the rule to an object class. getRule on the array matches subclasses of this class.
     */
    public CMDbStoreRepositoryRule ( CMObjectClass objectClass, String dataSourceName){
        objectClass_ = objectClass;
        dataSourceName_ = dataSourceName;
    }
    
    
    public String getDataSourceName(){
        return dataSourceName_;
    }
    
    public CMObjectClass getObjectClass(){
        return objectClass_;
    }
    
    
    public String getXMLContent (CMProperty property) {
       // Rendering is delegated, with the rule itself as input. The property argument is ignored.
       return CMPropertyTypeRender.renderRepositoryRuleAsXML (this);
    }
    
    public CMPropertyTypes.Type getType() { return CMPropertyTypes.BIBUS_REPOSITORYRULEARRAY; }
    
    /**
     * The data source name of the rule.
     */
    private String dataSourceName_;
    
    /**
     * The object class the rule applies to.
     */
    private CMObjectClass objectClass_;
}
