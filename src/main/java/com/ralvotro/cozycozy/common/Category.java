/*
 * Plain holder pairing a category's display name with its identifier.
 */
package com.ralvotro.cozycozy.common;

public class Category {
    public String category;
    public String categoryId;
}
