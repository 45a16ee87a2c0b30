package com.alvetor.jdbc.common.exceptions;

/**
 * The set of exception message keys for the UL driver.
 */
public enum ULMessageKey
{
    /* Connection Error */
    CONN_DEFAULT_PROP_ERR,
    /* Driver level error */
    DRIVER_DEFAULT_PROP_ERR,
    /**
     * Keys reach the message source as name() strings, as in
     * createGeneralException(GeneralException.name(), ...), so renaming a constant changes the key
     * that is looked up.
     */
    INVALID_COLUMN_INDEX,
    METADATA_COLUMN_NOT_FOUND,
    DSI_NOT_FOUND,
    /** Empty Qlog */
    EMPTY_QLOG,
    /** Unable to parse the qlog */
    QLOG_PARSE_FAILURE,
    /** Query was cancelled */
    QUERY_CANCELLED,
    QUERY_FAILED,
    InvalidDataTypeError,
    UNSUPPORTED_DATATYPE,
    ConversionError,
    GeneralException,
    FunctionNotSupported,
    APITokenEmpty,
    DSIEmpty,
    EmptyResponse,
    DATABASE_NOT_FOUND,
    CLUSTER_LABEL_EMPTY,
    APP_ID_EMPTY,
    ServerError,
    UnsupportedCloudStorageType,
    ProxyError,
    ProxyPortError
}
