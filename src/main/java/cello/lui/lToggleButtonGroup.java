package cello.lui;
// STUB (to be replaced)
public class lToggleButtonGroup {
}
