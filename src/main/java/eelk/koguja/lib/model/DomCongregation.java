package eelk.koguja.lib.model;

/**
 * A congregation; Session keeps the current one and a list of them.
 */
public class DomCongregation {
}
