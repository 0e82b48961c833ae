/*
 * Abstract class with no members and no behaviour of its own.
 */
package ru.selrotor.data;

public abstract class DBUtils {

}
