package cello.lui;

/** A plain container of lightweight components. */
public class lPanel extends lComponent {
}
