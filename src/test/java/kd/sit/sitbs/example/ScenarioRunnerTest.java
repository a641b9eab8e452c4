/*
 * Runs the sample welfare-payer scenario through ScenarioRunner on an emptied store. It checks
 * that the save succeeds and that exactly one payer is stored with its number, a generated id and
 * a reference to a law entity row.
 */
package kd.sit.sitbs.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.orm.ORM;

class ScenarioRunnerTest {

    @Test
    void sampleScenarioStoresTheNewPayer() throws IOException {
        // Clearing first makes the count of stored payers depend only on this scenario.
        ORM.clear();
        // The scenario path is relative, so the test needs the working directory to be the one
        // holding example/.
        JsonNode output = new ObjectMapper().readTree(new ScenarioRunner().run(new File("example/welfarepayer-save.json")));
        assertTrue(output.get("success").asBoolean(), output.toString());
        JsonNode payers = output.get("store").get("sitbs_welfarepayer");
        assertEquals(1, payers.size());
        assertEquals("WP001", payers.get(0).get("number").asText());
        // A positive id shows the save assigned one, since the scenario bill carries none.
        assertTrue(payers.get(0).get("id").asLong() > 0);
        // The law entity comes back as a $ref map, because the runner prints referenced rows as
        // references.
        assertEquals("hbss_lawentity", payers.get(0).get("lawentity").get("$ref").asText());
    }
}
