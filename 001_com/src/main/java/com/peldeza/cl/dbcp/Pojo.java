/*
 * Command-line helper that builds a sample datasources configuration with one Oracle datasource
 * and prints it as JSON, showing the shape datasources.json needs so it can be read back into
 * Datasources.
 */
package com.peldeza.cl.dbcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class Pojo {

    public static void main(String[] args) {
	ObjectMapper mapper = new ObjectMapper();
	
	Datasources jsonResults = new Datasources();
	
	List<DatasourceConfiguration> datasources = new ArrayList<DatasourceConfiguration>();
	
	DatasourceConfiguration dsc = new DatasourceConfiguration();
	dsc.setDatasourceName("courseTimetableDatasource");
	
	// The property names set here are the ones that PeldezaDataSourceManager copies onto each
	// pool.
	ConnectionConfiguration con = new ConnectionConfiguration();
	con.setDriverClassName("oracle.jdbc.driver.OracleDriver");
	con.setUrl("jdbc:oracle:thin:@db-host.example:1521:urm");
	con.setUsername("DB_USERNAME");
	con.setPassword("DB_PASSWORD");
	con.setMaxActive(100);
	con.setMaxWait(1);
	con.setRemoveAbandoned(true);
	con.setRemoveAbandonedTimeout(60);
	con.setLogAbandoned(true);
	
	dsc.setConnection(con);
	
	
	datasources.add(dsc);
	
	jsonResults.setDatasources(datasources);
	
	// If serialising fails, the exception is ignored and this empty string is printed.
	String json = "";
	try {
	    json = mapper.writeValueAsString(jsonResults);
	}  catch (IOException e) {
	   
	} 
	
	System.out.println(json);
    }

}
