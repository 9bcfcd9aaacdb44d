package com.lanteza.wms.stream;

public interface IMediaStreamNameAliasProvider2
{
}
