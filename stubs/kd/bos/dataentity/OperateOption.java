// Stand-in for the host platform: the named text variables that go with an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>(16);

    public static OperateOption create() {
        return new OperateOption();
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /**
     * True when the variable is set; its value then goes into the given holder.
     */
    @SuppressWarnings("unchecked")
    public <T> boolean tryGetVariableValue(String name, RefObject<T> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue((T) variables.get(name));
        return true;
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
