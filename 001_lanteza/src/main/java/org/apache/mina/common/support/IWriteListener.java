package org.apache.mina.common.support;

public interface IWriteListener
{
}
