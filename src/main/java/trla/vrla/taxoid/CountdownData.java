/*
 * Package-private holder grouping a car, a company and a long finishing value.
 */
package trla.vrla.taxoid;

class CountdownData {
    String car;
    String company;
    long finishing;
}
