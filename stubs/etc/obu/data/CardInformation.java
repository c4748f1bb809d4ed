// Stand-in for the vendor's OBU SDK data classes (etc.obu.data): vehicle/card data written into the OBU (no member is read by the project).
package etc.obu.data;

public class CardInformation {
}
