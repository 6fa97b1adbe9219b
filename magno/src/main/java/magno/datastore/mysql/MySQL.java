/*
 * Runs SQL against a MySQL database through JDBC and returns rows as JSON. Settings come from the
 * constructor or the setters. getResults and query open a connection through connect() when none
 * is open, run one statement, then close it, so each successful call makes the next one reconnect.
 * getRow builds on getResults. Errors are logged and reported as an empty JSON value or false
 * instead of being thrown.
 */
package magno.datastore.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import magno.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySQL {
    
    private final String TAG = "MySQL";
    
    private String db_ip = null;
    private String db_database = null;
    private String db_user = null;
    private String db_password = null;
    /**
     * Shared by every query method; null until the first connect, and closed again after each
     * successful statement.
     */
    private Connection conn = null;
    
    // Constructor without arguments
    public MySQL() {
    }
    
    // Constructor with arguments
    public MySQL(String new_db_ip,
                 String new_db_database,
                 String new_db_user,
                 String new_db_password) {
        this.db_ip = new_db_ip;
        this.db_database = new_db_database;
        this.db_user = new_db_user;
        this.db_password = new_db_password;
    }
    
    // Set database IP
    public void setIP(String new_db_ip) {
        this.db_ip = new_db_ip;
    }
    
    // Set database NAME
    public void setDatabase(String new_db_database) {
        this.db_database = new_db_database;
    }
    
    // Set database USER
    public void setUser(String new_db_user) {
        this.db_user = new_db_user;
    }
    
    // Set database PASSWORD
    public void setPassword(String new_db_password) {
        this.db_password = new_db_password;
    }

    // Connect to the database
    public boolean connect() {
        // Check if there is a connection defined
        if (this.db_ip != null
            || this.db_database != null
            || this.db_user != null
            || this.db_password != null) {
            try {
                // Loading the driver class registers it with DriverManager; if it is not on the
                // classpath, the error is logged and false is returned.
                Class.forName("com.mysql.jdbc.Driver");
                // Update the connection
                this.conn = DriverManager.getConnection("jdbc:mysql://" + this.db_ip + "/" + this.db_database,
                                                        this.db_user,
                                                        this.db_password);
                if (this.conn != null) {
                    // Successfully connected
                    return true;
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
                Log.e(this.TAG, "SQLException: " + ex.getMessage());
                Log.e(this.TAG, "SQLState: " + ex.getSQLState());
                Log.e(this.TAG, "VendorError: " + ex.getErrorCode());
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(MySQL.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }
    
    // Performs a simple mysql query
    public JSONArray getResults(String query) {
        try {
            // The recursion ends after one level: a successful connect leaves an open connection,
            // so the retried call goes straight to the query.
            if (this.conn == null || this.conn.isClosed()) {
                if (this.connect()) {
                    // Relaunch get results
                    return this.getResults(query);
                } else {
                    Log.e(this.TAG, "Null connection to MySQL");
                    return new JSONArray();
                }
            }
            try {
                Statement statement = this.conn.createStatement();
                // Perform the query
                ResultSet result_set = statement.executeQuery(query);
                
                ResultSetMetaData result_set_metadata = result_set.getMetaData();
                
                JSONArray results_array = new JSONArray();
                // Loop through each row
                while (result_set.next()) {
                    // Prepare a JSON Object for each row
                    JSONObject result_object = new JSONObject();

                    // Loop through each column
                    for (int i = 1; i <= result_set_metadata.getColumnCount(); i++) {

                        // Each column becomes a name mapped to {data, type}; a row with id 7 of
                        // type INT gives {"id":{"data":"7","type":"INT"}}. Values are read with
                        // getString, so numbers arrive as text, and org.json drops a key put with
                        // null, so SQL NULL leaves out "data".
                        JSONObject result_object_detailed = new JSONObject();
                        result_object_detailed.put("data",
                                             result_set.getString(result_set_metadata.getColumnName(i)));
                        result_object_detailed.put("type",
                                             result_set_metadata.getColumnTypeName(i));
                        // Columns with the same name, as in a join, overwrite each other, so only
                        // the last one survives.
                        result_object.put(result_set_metadata.getColumnName(i), result_object_detailed);
                    }
                    // Add the object to the array
                    results_array.put(result_object);
                }
                // Close connection
                this.conn.close();
                return results_array;
            } catch (SQLException ex) {
                // Errors in the statement itself are not retried, and the empty array returned
                // here is the same as for a query with no rows.
                Log.e(this.TAG, "Get results SQL exception");
                Log.e(this.TAG, ex.getLocalizedMessage());
                ex.printStackTrace();
                return new JSONArray();
            } catch (JSONException ex) {
                Log.e(this.TAG, "Get results JSON exception");
                Log.e(this.TAG, ex.getLocalizedMessage());
                ex.printStackTrace();
                return new JSONArray();
            }
        } catch (SQLException ex) {
            // Thrown by isClosed(): reconnect and retry the whole call.
            if (this.connect()) {
                // Relaunch get results
                return this.getResults(query);
            } else {
                Log.e(this.TAG, "Null connection to MySQL");
                return new JSONArray();
            }
        }
    }
    
    // Performs a simple mysql query and returns the first row
    public JSONObject getRow(String query) {
        // Returns only the first row, in the format getResults builds, or an empty object when
        // there are no rows or the query failed.
        JSONArray results = this.getResults(query);
        if (results.length() > 0) {
            try {
                return results.getJSONObject(0);
            } catch (JSONException ex) {
                Log.e(this.TAG, "Get results JSON exception");
                Log.e(this.TAG, ex.getLocalizedMessage());
                ex.printStackTrace();
                return new JSONObject();
            }
        } else {
            return new JSONObject();
        }
    }

    // Performs a simple mysql query
    public boolean query(String query) {
        // Meant for statements without a result set; the affected-row count is discarded, so true
        // means only that executeUpdate did not throw.
        try {
            if (this.conn == null || this.conn.isClosed()) {
                if (this.connect()) {
                    // Relaunch query
                    return this.query(query);
                } else {
                    Log.e(this.TAG, "Null connection to MySQL");
                    return false;
                }
            }
            try {
                Statement statement = this.conn.createStatement();
                // Perform the query
                statement.executeUpdate(query);
                
                // Close connection
                this.conn.close();
                return true;
            } catch (SQLException ex) {
                // Statement errors return false without a retry; only connection errors in the
                // outer catch trigger one.
                Logger.getLogger(MySQL.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        } catch (SQLException ex) {
            if (this.connect()) {
                // Relaunch query
                return this.query(query);
            } else {
                Log.e(this.TAG, "Null connection to MySQL");
                return false;
            }
        }
    }

}
