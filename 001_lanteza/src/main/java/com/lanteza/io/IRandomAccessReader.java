package com.lanteza.io;

public interface IRandomAccessReader
{
}
