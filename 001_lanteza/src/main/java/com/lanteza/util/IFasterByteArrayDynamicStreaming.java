package com.lanteza.util;

public interface IFasterByteArrayDynamicStreaming
{
}
