/*
 * Holder of one taxi company's text fields and logo bytes, all public, with no methods.
 */
package trla.vrla.taxoid;

class TaxiCompany
{
    public String company_id;
    public String company_name;
    public String db_id;
    public String blocked;
    public String updated;
    public String promo;
    public byte[] logo;
}
