/*
 * Carries no data; listener callbacks receive it, and the shown callers pass null.
 */
package app.core;

public class ChangeEvent {

}
