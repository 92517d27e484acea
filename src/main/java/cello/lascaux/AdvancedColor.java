package cello.lascaux;
// STUB (to be replaced)
class AdvancedColor {
    static int additive(int a, int b) { return 0; }
    static void clearBuffer(int[] b, int c) { }
    static int darken(int a, int b) { return 0; }
    static int difference(int a, int b) { return 0; }
    static int divide(int a, int b) { return 0; }
    static int lighten(int a, int b) { return 0; }
    static int mix(int a, int b) { return 0; }
    static int multiply(int a, int b) { return 0; }
    static int overlay(int a, int b) { return 0; }
    static int screen(int a, int b) { return 0; }
    static int subtract(int a, int b) { return 0; }
    static int transparency(int a, int b) { return 0; }
    static int transparency(int a, int b, int t) { return 0; }
    static int transparency2(int a, int b, int t) { return 0; }
    static int transparency3(int a, int b, int t) { return 0; }
}
