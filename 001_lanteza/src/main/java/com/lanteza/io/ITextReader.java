package com.lanteza.io;

public interface ITextReader
{
}
