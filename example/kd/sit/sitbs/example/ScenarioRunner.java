/*
 * Does the host's part for one scenario file: fills the in-memory store, the page cache and the
 * option, runs the operation on the bills and prints, as JSON, the result and then the stored rows
 * of every entity named in the scenario's store.
 */
package kd.sit.sitbs.example;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

public final class ScenarioRunner {

    /**
     * Field visibility ANY lets Jackson read and write private fields directly, so scenario JSON
     * can fill DTOs such as StandardDimCollDTO, whose fields have getters but no setters.
     * INDENT_OUTPUT makes the printed result multi-line.
     */
    private final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * "entity#id" to the row that a {"$ref": entity, "id": N} stands for.
     */
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // Anything but exactly one argument exits with status 2 before any work is done.
        if (args.length != 1) {
            System.err.println("usage: ScenarioRunner <scenario.json>");
            System.exit(2);
        }
        System.out.println(new ScenarioRunner().run(new File(args[0])));
    }

    /**
     * The steps run in a fixed order: store rows, page cache, option, import data, bills, the
     * operation, and then output. The store and cache must exist before the operation reads them.
     * The stored rows are read only after the operation, so the output shows its writes.
     */
    public String run(File scenarioFile) throws IOException {
        JsonNode scenario = mapper.readTree(scenarioFile);
        JsonNode store = scenario.path("store");
        List<DynamicObject> storeRows = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = store.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entity = it.next();
            for (JsonNode row : entity.getValue()) {
                // Each store row is the shared object for its entity and id, so a {"$ref"}
                // elsewhere to that entity and id gets this same object. The row's own "id" field
                // is set again by fill as a long.
                storeRows.add(fill(ref(entity.getKey(), row.path("id").asLong()), row));
            }
        }
        // Saving waits until every row is filled. A row whose references point at rows listed
        // later is then saved with those rows already carrying their fields.
        storeRows.forEach(ORM::save);
        for (Iterator<Map.Entry<String, JsonNode>> it = scenario.path("cache").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> page = it.next();
            // Each cache key is a page id. The DTO goes in through the service's own cache writer,
            // so it is stored under the key and in the form the operation reads.
            SocInsuranceStandardService.updateStandardDimCollDTOCache(page.getKey(),
                    mapper.treeToValue(page.getValue(), StandardDimCollDTO.class));
        }
        OperateOption option = OperateOption.create();
        // Every option value is set as text. A JSON 5 becomes "5".
        scenario.path("option").fields().forEachRemaining(var -> option.setVariableValue(var.getKey(), var.getValue().asText()));
        if (scenario.has("importData")) {
            HashMap<String, StandardDimCollDTO> importData = new HashMap<>(16);
            for (Iterator<Map.Entry<String, JsonNode>> it = scenario.get("importData").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> std = it.next();
                importData.put(std.getKey(), mapper.treeToValue(std.getValue(), StandardDimCollDTO.class));
            }
            // The whole key-to-DTO map travels as one base64 string under hrImportData.
            option.setVariableValue("hrImportData", SerializationUtils.serializeToBase64(importData));
        }
        String entityNumber = scenario.path("entity").asText();
        List<DynamicObject> bills = new ArrayList<>();
        for (JsonNode bill : scenario.path("bills")) {
            // The bills go through value with the entity number as the field name. An object bill
            // becomes a new row of that entity, and a {"$ref"} bill is the shared store row. A
            // scalar or array bill fails this cast.
            bills.add((DynamicObject) value(entityNumber, bill));
        }
        OperationResult result = OperationServiceHelper.executeOperate(scenario.path("operation").asText(),
                entityNumber, bills.toArray(new DynamicObject[0]), option);

        // A LinkedHashMap keeps the output keys in this order: success, message, messages, store.
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("success", result.isSuccess());
        output.put("message", result.getMessage());
        List<Map<String, Object>> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("bill", info.getBillIndex());
            message.put("id", info.getPkValue());
            message.put("level", info.getLevel().name());
            message.put("message", info.getMessage());
            messages.add(message);
        }
        output.put("messages", messages);
        Map<String, Object> stored = new LinkedHashMap<>();
        // Only entities named under "store" in the scenario are printed. Rows the operation writes
        // to other entities do not appear.
        store.fieldNames().forEachRemaining(entity -> stored.put(entity, ORM.rows(entity).stream().map(row -> plain(row)).toArray()));
        output.put("store", stored);
        return mapper.writeValueAsString(output);
    }

    private DynamicObject ref(String entity, long id) {
        // The same entity and id always give the same object. A new one carries only its id until
        // fill or later use adds fields.
        return refs.computeIfAbsent(entity + "#" + id, key -> {
            DynamicObject row = new DynamicObject(entity);
            row.set("id", id);
            return row;
        });
    }

    private DynamicObject fill(DynamicObject row, JsonNode node) {
        // Each field's name becomes the entity of a nested object or array. For example, "entry":
        // [{...}] gives a collection of "entry" rows.
        node.fields().forEachRemaining(field -> row.set(field.getKey(), value(field.getKey(), field.getValue())));
        return row;
    }

    /**
     * A nested object or an array's rows take the field's name as their entity.
     */
    private Object value(String field, JsonNode node) {
        // The $ref check comes first, so {"$ref": e, "id": 3} is treated as a reference and not as
        // a nested row.
        if (node.has("$ref")) {
            return ref(node.get("$ref").asText(), node.path("id").asLong());
        }
        if (node.isObject()) {
            return fill(new DynamicObject(field), node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(field);
            node.forEach(row -> rows.add((DynamicObject) value(field, row)));
            return rows;
        }
        // Integral numbers are tested before other numbers. 12 becomes a Long and 12.5 becomes a
        // BigDecimal.
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        // JSON null gives null. Strings and any other node give their text.
        return node.isNull() ? null : node.asText();
    }

    /**
     * A row with its entries in full and its references as {"$ref": entity, "id": N}.
     */
    private Map<String, Object> plain(DynamicObject row) {
        Map<String, Object> plainRow = new LinkedHashMap<>();
        // Each value goes through the conversion below, so dates, decimals and referenced rows are
        // turned into JSON-friendly forms.
        row.getValues().forEach((field, value) -> plainRow.put(field, plain(value)));
        return plainRow;
    }

    private Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> ref = new LinkedHashMap<>();
            // A referenced row is printed only as its entity name and primary key, not in full.
            ref.put("$ref", ((DynamicObject) value).getDataEntityType().getName());
            ref.put("id", ((DynamicObject) value).getPkValue());
            return ref;
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(this::plain).toArray();
        }
        if (value instanceof Date) {
            // Only the date part is printed, so the time of day is dropped.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        // toPlainString avoids exponent notation, so 1E+3 prints as "1000". Longs, booleans,
        // strings and nulls pass through unchanged.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value;
    }
}
