/*
 * Holds one standard's dimension data as an insertion-ordered map from insurance type id to its
 * dimension. It is Serializable so it can go through base64 serialization into the page cache.
 * createServiceInstance wraps this same object, so the service's changes show up here.
 */
package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sit.sitbs.business.socinsurance.standard.service.StandardDimCollService;

/**
 * 社保标准的维度数据：险种ID --> 险种维度
 *
 */
public class StandardDimCollDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, StandardInsurDimDTO> standardInsurDimDTOMap = new LinkedHashMap<>(16);

    /**
     * Returns the live map, not a copy. Callers fill and change it in place.
     */
    public Map<Long, StandardInsurDimDTO> getStandardInsurDimDTOMap() {
        return standardInsurDimDTOMap;
    }

    public StandardDimCollService createServiceInstance() {
        return new StandardDimCollService(this);
    }
}
