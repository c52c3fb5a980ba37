/*
 * Holder for one spinner entry: company name and URL default to empty strings, and the image bytes
 * stay null until setImage stores the given array reference.
 */
package trla.vrla.taxoid;

public class SpinnerModel {
   private String CompanyName="";
   private String Url="";
   private String extra ="";
   private byte[] Image;

   public void setCompanyName(String CompanyName) {
      this.CompanyName = CompanyName;
   }

   public void setImage(byte[] Image) {
      this.Image = Image;
   }

   public String getCompanyName() {
      return CompanyName;
   }
   public byte[] getImage() {
      return Image;
   }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public String getUrl() {
        return Url;
    }
}
