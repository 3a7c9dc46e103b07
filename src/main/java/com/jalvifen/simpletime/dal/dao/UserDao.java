/*
 * Declares reads of User records returned as LiveData, plus single and batch inserts.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.User;

import java.util.List;

public interface UserDao {
  LiveData<List<User>> getAll();

  LiveData<User> getById(int id);

  void insert(User user);

  void insertAll(List<User> users);

  LiveData<List<User>> getAllUsers();
}
