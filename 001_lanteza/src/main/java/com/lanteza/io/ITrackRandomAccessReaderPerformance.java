package com.lanteza.io;

public interface ITrackRandomAccessReaderPerformance
{
}
