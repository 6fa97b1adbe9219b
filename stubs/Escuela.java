/*
 * Stand-in for the school's Escuela.mdb, for this machine only: creates an Access database with
 * the table TipoServidor, whose column ruta names the local database server (127.0.0.1 unless
 * given), through UCanAccess.
 * Usage: java -cp "fsu/target/lib/*" stubs/Escuela.java FILE [SERVER]
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class Escuela {

    public static void main(String[] args) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:ucanaccess://" + args[0] + ";newDatabaseVersion=V2003")) {
            conn.createStatement().execute("CREATE TABLE TipoServidor (ruta VARCHAR(255))");
            PreparedStatement insert = conn.prepareStatement("INSERT INTO TipoServidor (ruta) VALUES (?)");
            insert.setString(1, args.length > 1 ? args[1] : "127.0.0.1");
            insert.executeUpdate();
        }
    }

}
