package com.lanteza.io;

public interface IIORequest
{
}
