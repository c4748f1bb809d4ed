// Stand-in for the maker's crop library image state (com.solnorix.ucrop.model, uCrop-like): handed to the crop callback; no member is read by the project.
package com.solnorix.ucrop.model;

public class ImageState {
}
