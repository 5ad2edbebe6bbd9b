package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;

/**
 * Calls a service of a domain; the service data is sent under the key "service_data".
 */
public class ServiceRequest extends HassRequest {

    final protected String domain;
    final protected String service;

    @AsonName(name = "service_data")
    final protected ServiceData data;

    public ServiceRequest(String domain, String service, String entityId) {
        // An empty entity id leaves "entity_id" out of service_data.
        this(domain, service, new ServiceData(entityId));
    }

    public ServiceRequest(String domain, String service, ServiceData data) {
        super("call_service");
        this.domain = domain;
        this.service = service;
        this.data = data;
    }
}
