package com.zenmedor.arielacore.service.mqttclient;

/**
 * Status of an operation - either OK, ERROR, or having and handling the result separately
 */
enum Status
{OK, ERROR, NO_RESULT}
