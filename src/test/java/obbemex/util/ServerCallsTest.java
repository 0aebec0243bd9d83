/*
 * Checks AppHelper's calls to the analytics server against a stub on a free port, and checks the
 * schema SQL generator on a fixed sample.
 */
package obbemex.util;

import obbemex.stub.AnalyticsServerStub;
import org.junit.Test;

import static org.junit.Assert.*;

public class ServerCallsTest {

    @Test
    public void statusIsOnlineWhileTheServerRunsAndOfflineAfter() throws Exception {
        int port = AppHelper.findFreePort(9350);
        String url = "http://localhost:" + port + "/dssAnalytics";
        AnalyticsServerStub server = AnalyticsServerStub.launch(port);
        assertEquals("ONLINE", AppHelper.checkServerStatus(url));
        // Once the stub has stopped, status reads OFFLINE, a plain send returns null, and postData
        // returns the string false instead of throwing.
        server.stop();
        assertEquals("OFFLINE", AppHelper.checkServerStatus(url));
        assertNull(AppHelper.sendPlain(url, new String[]{"STATUS"}));
        assertEquals("false", AppHelper.postData(url, new String[]{"DATA_AN", "NESCH", ""}));
    }

    @Test
    public void schemaSqlOfTheHelpTextsSample() {
        String schema = "I_CAN_HAS_SCHEMA_SQL_GENERATOR\n"
                + "NEWSA_main\n"
                + "entryNo (BIGINT AUTO_INCREMENT)\n"
                + "Platform (VARCHAR)\n"
                + "date_generated (TIMESTAMP)\n"
                + "agent_name (VARCHAR)\n"
                + "agent_contact (VARCHAR)\n"
                + "Farmer_name (VARCHAR)\n"
                + "Farmer_site (VARCHAR)\n";
        // The line after the command word names the table, and each name (TYPE) line becomes a
        // quoted column. The output ends with the key clauses on EntryNo, including the reference
        // to tblName, exactly as the generator writes them.
        assertEquals("CREATE TABLE \"NEWSA_main\"(\"entryNo\" BIGINT AUTO_INCREMENT,\"Platform\" VARCHAR,\n"
                + "\"date_generated\" TIMESTAMP,\"agent_name\" VARCHAR,\"agent_contact\" VARCHAR,\n"
                + "\"Farmer_name\" VARCHAR,\"Farmer_site\" VARCHAR,PRIMARY KEY(\"EntryNo\"),\n"
                + "FOREIGN KEY(\"EntryNo\") REFERENCES \"tblName\"(\"EntryNo\"))",
                AppHelper.generateSchemaSql(schema));
    }
}
