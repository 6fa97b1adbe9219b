/*
 * Tests MySQL against a local MariaDB database. getRow gives one JSON object per column holding
 * the value as data and the SQL type name as type, getResults gives something with a length for
 * the rows, and query reports success as a boolean. The tests rely on each call opening its own
 * connection.
 */
package magno.datastore.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Against local MariaDB with stubs/aula.sql loaded.
 */
class MySQLTest {

    @Test
    void readsRowsAsDataAndTypeAndRunsQueries() {
        MySQL db = new MySQL("127.0.0.1", "Aula", "nuevo", "DB_PASSWORD");
        // Column idioma as an object of data and type.
        JSONObject idioma = db.getRow("SELECT idioma FROM ConfiguraParametros").getJSONObject("idioma");
        assertEquals("7", idioma.getString("data"));
        assertEquals("VARCHAR", idioma.getString("type"));
        // Each call closed the connection, the next one opens it again
        assertEquals(1, db.getResults("SELECT idioma FROM ConfiguraParametros").length());
        // With no matching row, getRow gives an empty object instead of null.
        assertEquals(0, db.getRow("SELECT idioma FROM ConfiguraParametros WHERE idioma = 'x'").length());
        assertTrue(db.query("SET @a = 1"));
        // A failing statement gives false; no exception reaches the caller.
        assertFalse(db.query("UPDATE NoSuchTable SET a = 1"));
    }

    @Test
    void aRefusedConnectionGivesNoRows() {
        // Wrong credentials make connect return false.
        MySQL db = new MySQL("127.0.0.1", "Aula", "nuevo", "wrong");
        assertFalse(db.connect());
        // After a failed connection, getResults gives zero rows and query gives false.
        assertEquals(0, db.getResults("SELECT idioma FROM ConfiguraParametros").length());
        assertFalse(db.query("SET @a = 1"));
    }

}
