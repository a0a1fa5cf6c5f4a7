package ru.synovia.urait;

/**
 * A compile trigger class to force data binding library to generate artifact classes.
 * <br>
 * Artifacts are used to be associated with a layout xml files.
 * Just like R file, but for databinding.
 */
public class DataBindingTriggerClass {
}
