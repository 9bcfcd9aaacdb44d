/*
 * Empty interface that declares no methods, so implementing it only tags a type.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
