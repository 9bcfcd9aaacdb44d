package com.lanteza.util;

public interface IFLVWriterAdjustTimecode
{
}
